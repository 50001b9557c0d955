/*
 * buildTinkerPatch<Variant>: after tinkerPatch<Variant> has written patch.zip into its output
 * folder, copies it to build/outputs/tinker-support/<variant>/patch.zip with an entry PATCH_INFO
 * (a properties file) that holds the tinkerId, the variant's name and the build's timestamp.
 */
package com.tencent.bugly.build.gradle.tasks

import com.tencent.bugly.build.gradle.TinkerSupportExtension
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class TinkerPatchSupportTask extends DefaultTask {

    public static final String PATCH_INFO = "tinker-support.properties"

    File tinkerOutputDir
    TinkerSupportExtension tinkerSupportExtension
    def variant
    String timestamp

    @TaskAction
    void buildPatch() {
        File patch = project.file("${project.buildDir}/outputs/tinker-support/${variant.name}/patch.zip")
        patch.parentFile.mkdirs()
        new ZipOutputStream(patch.newOutputStream()).withCloseable { out ->
            new ZipFile(new File(tinkerOutputDir, "patch.zip")).withCloseable { tinkerPatch ->
                tinkerPatch.entries().each { entry ->
                    out.putNextEntry(new ZipEntry(entry.name))
                    out << tinkerPatch.getInputStream(entry)
                }
            }
            out.putNextEntry(new ZipEntry(PATCH_INFO))
            out << "tinkerId=${tinkerSupportExtension.tinkerId}\nvariant=${variant.name}\ntimestamp=${timestamp}\n"
        }
        project.logger.error("tinker-support patch: ${patch}")
    }
}
