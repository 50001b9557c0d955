/*
 * Stand-in for the tinker patch plugin (id com.tencent.tinker.patch), its maker's own product, which
 * is not used here. Written only from what TinkerSupportPlugin calls: the tinkerPatch extension and,
 * for each application variant, tinkerProcess<Variant>Manifest, which writes buildConfig.tinkerId
 * into the merged manifest, and tinkerPatch<Variant>, which writes into outputFolder/patch.zip the
 * entries of the new apk that are new or differ from the apk at oldApk. Its tasks read tinkerPatch
 * when they run, since the support plugin changes it in doFirst actions.
 */
package stubs.tinker

import groovy.xml.XmlUtil
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.TaskAction

import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class TinkerPatchStubPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        project.extensions.create('tinkerPatch', TinkerPatchExtension)
        project.plugins.withId('com.android.application') {
            project.android.applicationVariants.all { variant ->
                String variantName = variant.name.capitalize()
                def output = variant.outputs.first()
                TinkerManifestTask manifestTask = project.tasks.create("tinkerProcess${variantName}Manifest", TinkerManifestTask)
                manifestTask.manifestFile = output.processManifest.manifestOutputFile
                output.processResources.dependsOn manifestTask
                TinkerPatchTask patchTask = project.tasks.create("tinkerPatch${variantName}", TinkerPatchTask)
                patchTask.variant = variant
                patchTask.outputFolder = project.file("${project.buildDir}/outputs/tinkerPatch/${variant.dirName}")
                patchTask.dependsOn variant.assemble
            }
        }
    }
}

class TinkerPatchExtension {
    boolean tinkerEnable = true
    String oldApk
    boolean ignoreWarning = false
    boolean useSign = false
    Map buildConfig = [:]
    Map dex = [:]
    Map lib = [:]
    Map res = [:]
    Map sevenZip = [:]
    PackageConfig packageConfig = new PackageConfig()
}

class PackageConfig {
    Map fields = [:]

    void configField(String name, value) {
        fields[name] = value
    }
}

class TinkerManifestTask extends DefaultTask {
    File manifestFile

    @TaskAction
    void writeTinkerId() {
        def tinkerId = project.tinkerPatch.buildConfig.tinkerId
        if (tinkerId != null) {
            Node manifest = new XmlParser(false, false).parse(manifestFile)
            manifest.application[0].appendNode('meta-data', ['android:name': 'TINKER_ID', 'android:value': tinkerId])
            manifestFile.setText(XmlUtil.serialize(manifest), 'UTF-8')
        }
    }
}

class TinkerPatchTask extends DefaultTask {
    def variant
    File outputFolder

    @TaskAction
    void writePatch() {
        String oldApk = project.tinkerPatch.oldApk
        if (oldApk == null || !project.file(oldApk).isFile()) {
            throw new GradleException("tinkerPatch.oldApk is not an apk: ${oldApk}")
        }
        outputFolder.mkdirs()
        File patch = new File(outputFolder, "patch.zip")
        new ZipFile(project.file(oldApk)).withCloseable { oldZip ->
            new ZipFile(variant.outputs.first().outputFile).withCloseable { newZip ->
                new ZipOutputStream(patch.newOutputStream()).withCloseable { out ->
                    newZip.entries().findAll { oldZip.getEntry(it.name)?.crc != it.crc }.each { entry ->
                        out.putNextEntry(new ZipEntry(entry.name))
                        out << newZip.getInputStream(entry)
                    }
                }
            }
        }
        logger.error("tinkerPatch: ${patch} from ${oldApk}")
    }
}
