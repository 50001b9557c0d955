/*
 * Adds a support layer on top of the tinker patch plugin for an Android application module.
 * apply() applies the tinker plugin and registers the tinkerSupport extension, then does all
 * wiring in afterEvaluate: it checks the required plugins, can copy extension values into
 * tinkerPatch, and, for each variant output, creates manifest, proguard-config and patch tasks and
 * a backup step that runs after assemble. configuration.tinkerId is shared and changed both while
 * the build is configured and inside doFirst actions. dateString and timestamp are fixed once per
 * plugin instance, so every variant uses the same backup folder suffix and patch timestamp.
 */
package com.tencent.bugly.build.gradle

import com.android.build.gradle.api.BaseVariant
import com.android.build.OutputFile
import com.tencent.bugly.build.gradle.tasks.TinkerPatchSupportTask
import com.tencent.bugly.build.gradle.tasks.TinkerSupportManifestTask
import com.tencent.bugly.build.gradle.tasks.TinkerSupportProguardConfigTask
import com.tencent.bugly.build.gradle.utils.TaskHelper
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project

class TinkerSupportPlugin implements Plugin<Project> {

    private static final String PLUGIN_VERSION = "1.1.5"
    public static final String BUGLY_INTERMEDIATES = "build/intermediates/bugly_intermediates/"

    private static final String APP_PLUGIN = 'com.android.application'
    private static final String TINKER_PLUGIN = 'com.tencent.tinker.patch'

    /**
     * Captured once, when the plugin object is created; every variant in one build therefore
     * shares dateString (backup folder suffix and auto tinkerId) and timestamp (passed to each
     * buildTinkerPatch task).
     */
    Date now = new Date()
    def dateString = now.format("MMdd-HH-mm-ss")
    def timestamp = now.format("yyyy-MM-dd HH:mm:ss.SSS")


    @Override
    void apply(Project project) {
        String gradleVersion = project.gradle.gradleVersion
        project.logger.error("TinkerSupport Plugin Version: ${PLUGIN_VERSION}\n"
                + "\tRequires:\n\t\tAndroid Plugin for Gradle, Revision 2.0.0 or higher\n"
                + "\tDependencies:\n\t\tGradle 2.10 or higher (Current Gradle Version: ${gradleVersion})\n")


        // Applied right away, before afterEvaluate, so the tinker tasks such as
        // tinkerProcess<Variant>Manifest and tinkerPatch<Variant> exist when variants are wired;
        // processManifest throws if its tinker task is missing.
        project.apply plugin: TINKER_PLUGIN
        project.logger.error("apply plugin: '${TINKER_PLUGIN}'")
        // Created during apply so the build script's tinkerSupport block can fill it; its values
        // are read only inside afterEvaluate, after the script has run.
        project.extensions.create('tinkerSupport', TinkerSupportExtension)
        TinkerSupportExtension configuration = project.tinkerSupport
        project.afterEvaluate {
            if (!project.plugins.hasPlugin(APP_PLUGIN)) {
                throw new GradleException("This plugin must apply in '${APP_PLUGIN}' module")
            }

            if (!project.plugins.hasPlugin(TINKER_PLUGIN)) {
                throw new GradleException("This plugin must apply dependence '${TINKER_PLUGIN}'")
            }

            // When disabled, it returns before any task is created or tinkerPatch is touched, so
            // the tinker plugin runs with its own settings.
            if (!configuration.enable) {
                project.logger.error("Tinker support DISABLE due to 'tinkerSupport { enable = false }' in the build.gradle")
                return
            }

            boolean overrideTinkerPatchConfiguration = configuration.overrideTinkerPatchConfiguration

            project.logger.error("----------------------tinker-support build warning ------------------------------------")
            project.logger.error("if you not set autoBackupApkDir we will auto backup the build file to ${project.projectDir}/tinker.")
            project.logger.error("")
            project.logger.error("if overrideTinkerPatchConfiguration is true")
            project.logger.error("we will override tinker patch configuration，you must use tinker-support's configuration")
            project.logger.error("")
            project.logger.error("you will find the gen proguard rule file at ${TinkerSupportProguardConfigTask.PROGUARD_CONFIG_PATH}")
            project.logger.error("and we will help you to put it in the proguardFiles.")
            project.logger.error("")
            project.logger.error("if enableProxyApplication is true")
            project.logger.error("we will replace you real application to ${TinkerSupportManifestTask.TINKER_APPLICATION}")
            project.logger.error("")
            project.logger.error("if autoGenerateTinkerId is true")
            project.logger.error("we will auto set base tinkerId as versionName.versionCode, like 1.0.1")
            project.logger.error("-----------------------------------------------------------------")

            // The auto id is the build-time dateString in MMdd-HH-mm-ss form, and it replaces
            // whatever the build script set.
            if (configuration.autoGenerateTinkerId) {
                configuration.tinkerId = dateString
            }
            // Kept before the flavor doFirst actions overwrite it, because they build their ids
            // from this value; reading configuration.tinkerId there would stack one prefix on
            // another across variants.
            String originalTinkerId = configuration.tinkerId

            // Runs after tinkerId is settled, so tinkerPatch receives the auto or user id, not a
            // flavor-prefixed one, which is only set later at execution time.
            if (overrideTinkerPatchConfiguration) {
                prepareTinkerPatchConfiguration(project, configuration)
            }
            // hasFlavors is true once any product flavor is declared; it enables the per-flavor
            // tinkerId, the flavor subfolder in backups and the all-flavors patch task.
            boolean hasFlavors = !project.android.productFlavors.isEmpty()
            // all{} also covers variants added later; each output of each variant goes through the
            // manifest, patch and backup wiring in that order.
            project.android.applicationVariants.all { variant ->
                String variantName = variant.name.capitalize()
                project.logger.error("variantName:" + variantName)
                variant.outputs.each { output ->
                    def outputVariantName = output.name.capitalize()
                    project.logger.error("outputVariantName:" + outputVariantName)

                    // get tinkerId for flavors
                    def assembleTask = project.tasks.findByName("assemble${variantName}")
                    if (assembleTask) {
                        if (hasFlavors) {
                            def processManifestTask = project.tasks.findByName("process${variantName}Manifest")
                            if (processManifestTask) {
                                // doFirst runs at execution time, just before this variant's
                                // manifest is processed, so the id matches the variant actually
                                // being built; e.g. variant freeRelease with original id 1.0 gives
                                // freeRelease_1.0.
                                processManifestTask.doFirst {
                                    configuration.tinkerId = "${variant.name}_${originalTinkerId}"
                                }
                            }
                        }
                    }
                    // processManifest comes first because it throws when tinker's manifest task is
                    // absent, stopping the wiring before the patch and backup steps.
                    processManifest(project, variant, variantName, outputVariantName, hasFlavors, output)
                    processTinkerPatch(project, variant, variantName, outputVariantName, hasFlavors)
                    backupFile(project, configuration, variant, outputVariantName, hasFlavors)
                }
            }

        }

    }

    /**
     * Registers a doLast on the variant's assemble task that copies the apk, mapping.txt and R.txt
     * into a backup folder. A null autoBackupApkDir falls back to <projectDir>/tinker; an empty
     * string skips backup entirely.
     */
    void backupFile(Project project, TinkerSupportExtension configuration, def variant, def outputVariantName, boolean hasFlavors) {
        String autoBackupApkDir = configuration.autoBackupApkDir
        if (autoBackupApkDir == null) {
            autoBackupApkDir = "${project.projectDir}/tinker"
        }

        if (autoBackupApkDir != null && autoBackupApkDir.length() > 0) {
            variant.assemble.doLast {

                project.logger.error("Copy the output files into backup dir")
                // Example: project app, flavor free, default dir gives
                // <projectDir>/tinker/app-<dateString>/free; without flavors the flavor segment is
                // dropped.
                def targetDir = project.file(hasFlavors ? "${autoBackupApkDir}/${project.name}-${dateString}/${variant.flavorName}" : "${autoBackupApkDir}/${project.name}-${dateString}")

                // baseApkBackupDir replaces the <project>-<dateString> segment, giving a fixed
                // folder name that does not change from build to build.
                if (configuration.baseApkBackupDir != null) {
                    targetDir = project.file(hasFlavors ? "${autoBackupApkDir}/${configuration.baseApkBackupDir}/${variant.flavorName}" : "${autoBackupApkDir}/${configuration.baseApkBackupDir}")
                }

                project.logger.error("Target dir: ${targetDir}")


                // fileNamePrefix is the source name to match and targetFileNamePrefix the name to
                // write; e.g. project app, baseName free-release renames app-free-release.apk to
                // <targetFileNamePrefix>.apk. rename changes the copied file only when its name
                // matches.
                def fileNamePrefix = "${project.name}-${variant.baseName}"
                def targetFileNamePrefix = "${project.name}-${variant.baseName}"

                if (configuration.targetFileNamePrefix != null) {
                    targetFileNamePrefix = configuration.targetFileNamePrefix
                }

                project.copy {
                    // Only the first output's file is copied, so when a variant has several
                    // outputs just one apk is backed up.
                    from variant.outputs.first().outputFile
                    into "${targetDir}"
                    rename("${fileNamePrefix}.apk", "${targetFileNamePrefix}.apk")
                    project.logger.error("Copy ${fileNamePrefix}.apk to ${targetDir}/${targetFileNamePrefix}.apk")
                }
                project.copy {
                    from "${project.buildDir}/outputs/mapping/${variant.dirName}/mapping.txt"
                    into "${targetDir}"
                    rename('mapping.txt', "${targetFileNamePrefix}-mapping.txt")
                    project.logger.error("Copy mapping.txt to ${targetDir}/${targetFileNamePrefix}-mapping.txt")
                }
                project.copy {
                    from "${project.buildDir}/intermediates/symbols/${variant.dirName}/R.txt"
                    into "${targetDir}"
                    rename('R.txt', "${targetFileNamePrefix}-R.txt")
                    project.logger.error("Copy R.txt to ${targetDir}/${targetFileNamePrefix}-R.txt")
                }
            }
        }
    }

    /**
     * Creates the tinker-support manifest task for the variant output and wires it between
     * tinker's manifest task and the resource processing task.
     * */
    void processManifest(Project project, def variant, def variantName, def outputVariantName, boolean hasFlavors, def variantOutput) {
        // tinker names its manifest task per variant; a missing task means the tinker plugin did
        // not create it for this variant.
        def tinkerManifestTask = project.tasks.findByName("tinkerProcess${variantName}Manifest")
        if (tinkerManifestTask == null) {
            throw new GradleException("can't find tinkerProcess${variantName}Manifest, you must init tinker plugin first!")
        }
        def tinkerSupportManifestTask = project.tasks.findByName("tinkerSupportProcess${outputVariantName}Manifest")
        if (tinkerSupportManifestTask == null) {
            // The task receives the variant, output name and flavor flag; manifestPath is set only
            // if one of the two properties checked below exists.
            TinkerSupportManifestTask manifestTask = project.tasks.create("tinkerSupportProcess${outputVariantName}Manifest", TinkerSupportManifestTask)

            manifestTask.variant = variant
            manifestTask.outputVariantName = outputVariantName
            manifestTask.hasFlavors = hasFlavors

            // properties[...] reads without throwing when a property is absent.
            // processManifest.manifestOutputFile is tried first, then
            // processResources.manifestFile; if neither exists, manifestPath stays unset.
            if (variantOutput.processManifest.properties['manifestOutputFile'] != null) {
                manifestTask.manifestPath = variantOutput.processManifest.manifestOutputFile
            } else if (variantOutput.processResources.properties['manifestFile'] != null) {
                manifestTask.manifestPath = variantOutput.processResources.manifestFile
            }
            // Resulting order: Android manifest merge, then tinker's manifest task, then this
            // task, then resource processing. mustRunAfter only orders tasks; the dependsOn on
            // processResources is what makes this task run.
            tinkerManifestTask.mustRunAfter variantOutput.processManifest
            manifestTask.mustRunAfter tinkerManifestTask
            variantOutput.processResources.dependsOn manifestTask

            // Proguard wiring happens only on the branch that creates the manifest task.
            processProguard(project, variant, variantName, tinkerManifestTask)
        }
    }

    /**
     * When minification is enabled, creates the tinker-support proguard config task and makes
     * the variant's proguard task depend on it.
     * */
    static void processProguard(Project project, def variant, def variantName, def tinkerManifestTask) {
        // Only minified build types get the proguard-config task.
        boolean proguardEnable = variant.getBuildType().buildType.minifyEnabled
        if (proguardEnable) {
            def tinkerSupportConfigTask = project.tasks.findByName("tinkerSupportProcess${variantName}Proguard")
            if (tinkerSupportConfigTask == null) {
                TinkerSupportProguardConfigTask proguardConfigTask = project.tasks.create("tinkerSupportProcess${variantName}Proguard", TinkerSupportProguardConfigTask)
                proguardConfigTask.applicationVariant = variant
                // Ordered after tinker's manifest task. The proguard task depends on it so the
                // generated rules exist before proguard runs; if TaskHelper finds no proguard
                // task, nothing pulls this task in.
                proguardConfigTask.mustRunAfter tinkerManifestTask
                def proguardTask = TaskHelper.getProguardTask(project, variantName)
                if (proguardTask != null) {
                    proguardTask.dependsOn proguardConfigTask
                }
            }
        }
    }

    /**
     * Creates the buildTinkerPatch task for the variant on top of tinker's tinkerPatch task.
     * */
    void processTinkerPatch(Project project, def variant, def variantName, def outputVariantName, boolean hasFlavors) {
        // If tinker defines no tinkerPatch<Variant> task, no buildTinkerPatch task is created for
        // the variant and nothing is logged.
        def tinkerPatchTask = project.tasks.findByName("tinkerPatch${variantName}")
        if (tinkerPatchTask) {
            def tinkerSupportPatchTask = project.tasks.findByName("buildTinkerPatch${variantName}")
            if (tinkerSupportPatchTask == null) {
                TinkerPatchSupportTask tinkerSupportTask = project.tasks.create("buildTinkerPatch${variantName}", TinkerPatchSupportTask)
                // The patch task gets tinker's output folder, the whole extension, the variant and
                // the shared timestamp; dependsOn makes tinkerPatch<Variant> run first.
                tinkerSupportTask.setTinkerOutputDir(tinkerPatchTask.outputFolder)
                tinkerSupportTask.setTinkerSupportExtension(project.tinkerSupport)
                tinkerSupportTask.setVariant(variant)
                tinkerSupportTask.setTimestamp(this.timestamp)


                tinkerSupportTask.dependsOn tinkerPatchTask

                // The all-flavors aggregate is wired only for flavored builds.
                if (hasFlavors)
                    createTinkerPatchAllFlavorsTask(project, variant)

            }
        }
    }


    /**
     * Builds one aggregate task per build type, buildAllFlavorsTinkerPatch<BuildType>, that
     * depends on each flavor's buildTinkerPatch task. At execution it points tinkerPatch's old
     * apk, mapping and R files at buildAllFlavorsDir/<flavor>. Nothing happens when
     * buildAllFlavorsDir is null.
     */
    void createTinkerPatchAllFlavorsTask(Project project, BaseVariant variant) {
        // 所有的 Flavor 一起生成补丁包
        String variantName = variant.name.capitalize()
        def buildTypeName = variant.buildType.name
        def flavorName = variant.flavorName
        def flavorBaseApkDir = project.extensions.tinkerSupport.buildAllFlavorsDir
        if (flavorBaseApkDir == null) {
            return
        }

        def baseName = variant.baseName

        // A variant with an empty flavor name gets no aggregate task.
        if (flavorName) {
            project.logger.error("varaintName: ${variantName}, flavor: ${flavorName}, buildType: ${buildTypeName}")
            // Find-or-create: e.g. freeRelease and paidRelease both add themselves to
            // buildAllFlavorsTinkerPatchRelease, which is created once.
            String tinkerPatchAllFlavorsTaskName = "buildAllFlavorsTinkerPatch${buildTypeName.capitalize()}"
            def tinkerPatchAllFlavorsTask = project.tasks.findByName(tinkerPatchAllFlavorsTaskName)
            if (tinkerPatchAllFlavorsTask == null) {
                tinkerPatchAllFlavorsTask = project.tasks.create(tinkerPatchAllFlavorsTaskName) {
                    group = 'tinker-support'
                }
            }

            // getByName throws if the task is absent; processTinkerPatch creates
            // buildTinkerPatch<Variant> just before calling here.
            def tinkerTask = project.tasks.getByName("buildTinkerPatch${variantName}")
            if (tinkerTask && tinkerPatchAllFlavorsTask) {
                tinkerPatchAllFlavorsTask.dependsOn tinkerTask
            } else {
                project.logger.error("Not found '${tinkerTask.name}' task")
            }

            variant.outputs.each { output ->
                def outputName = output.name.capitalize()
                def abiName = output.getFilter(OutputFile.ABI)

                // 准备数据
                def processManifestTask = project.tasks.getByName("process${variantName}Manifest")
                if (processManifestTask) {
                    // The single global tinkerPatch extension is rewritten at execution time, so
                    // its paths match the flavor whose manifest task ran most recently.
                    processManifestTask.doFirst {
                        println("")
                        project.logger.error(" execute ${processManifestTask.name}.doFirst")
                        // With a prefix, the mapping and R files use the prefixed names. For an
                        // output with an ABI filter, the apk falls back to the default
                        // <project>-<baseName>.apk name.
                        if (project.tinkerSupport.targetFileNamePrefix != null) {
                            project.tinkerPatch.oldApk = "${flavorBaseApkDir}/${flavorName}/${project.tinkerSupport.targetFileNamePrefix}.apk"
                            if (abiName != null) {
                                project.tinkerPatch.oldApk = "${flavorBaseApkDir}/${flavorName}/${project.name}-${baseName}.apk"
                            }
                            project.tinkerPatch.buildConfig.applyMapping = "${flavorBaseApkDir}/${flavorName}/${project.tinkerSupport.targetFileNamePrefix}-mapping.txt"
                            project.tinkerPatch.buildConfig.applyResourceMapping = "${flavorBaseApkDir}/${flavorName}/${project.tinkerSupport.targetFileNamePrefix}-R.txt"
                        } else {
                            // Default names, e.g. project app, flavor free, build type release:
                            // <dir>/free/app-free-release.apk, app-free-release-mapping.txt and
                            // app-free-release-R.txt.
                            project.tinkerPatch.oldApk = "${flavorBaseApkDir}/${flavorName}/${project.name}-${baseName}.apk"
                            project.tinkerPatch.buildConfig.applyMapping = "${flavorBaseApkDir}/${flavorName}/${project.name}-${flavorName}-${buildTypeName}-mapping.txt"
                            project.tinkerPatch.buildConfig.applyResourceMapping = "${flavorBaseApkDir}/${flavorName}/${project.name}-${flavorName}-${buildTypeName}-R.txt"
                        }
                    }
                }
            }
        }
    }


    /**
     * Copies tinkerSupport values over the tinkerPatch extension, replacing what the build script
     * set there. It logs and returns if the project has no tinkerPatch property, and returns
     * quietly if either configuration object is empty.
     */
    static void prepareTinkerPatchConfiguration(Project project, TinkerSupportExtension configuration) {
        if (project == null || !project.hasProperty('tinkerPatch')) {
            project.logger.
                    error('Not found tinkerPatch in build.gradle of the app module.')
            return
        }
        def tinkerPatchConfiguration = project.tinkerPatch
        if (!tinkerPatchConfiguration || !configuration) {
            return
        }
        tinkerPatchConfiguration.tinkerEnable = configuration.tinkerEnable
        tinkerPatchConfiguration.oldApk = configuration.baseApk
        tinkerPatchConfiguration.ignoreWarning = configuration.ignoreWarning
        tinkerPatchConfiguration.useSign = configuration.patchSigning
        tinkerPatchConfiguration.buildConfig.applyMapping = configuration.baseApkProguardMapping
        tinkerPatchConfiguration.buildConfig.applyResourceMapping = configuration.baseApkResourceMapping
        tinkerPatchConfiguration.buildConfig.usingResourceMapping = configuration.usingResourceMapping
        tinkerPatchConfiguration.buildConfig.keepDexApply = configuration.keepDexApply
        tinkerPatchConfiguration.buildConfig.isProtectedApp = configuration.isProtectedApp
        tinkerPatchConfiguration.buildConfig.tinkerId = configuration.tinkerId
        tinkerPatchConfiguration.buildConfig.supportHotplugComponent = configuration.supportHotplugComponent
        tinkerPatchConfiguration.dex.dexMode = configuration.dexMode
        tinkerPatchConfiguration.dex.pattern = configuration.dexPattern
        tinkerPatchConfiguration.dex.loader = configuration.dexLoader
        tinkerPatchConfiguration.lib.pattern = configuration.libPattern
        tinkerPatchConfiguration.res.pattern = configuration.resPattern
        tinkerPatchConfiguration.res.ignoreChange = configuration.resIgnoreChange
        tinkerPatchConfiguration.res.largeModSize = configuration.resLargeModSize

        // A null or empty map adds no package config fields; otherwise each entry is passed to
        // configField as a key and value pair.
        Map packageConfigs = configuration.getPackageConfigFields()
        if (packageConfigs && packageConfigs.size() > 0) {
            packageConfigs.each { entry ->
                tinkerPatchConfiguration.packageConfig.configField(entry.key, entry.value)
            }
        }
        // A non-empty sevenZipExecutePath wins; otherwise the sevenZip artifact is used instead.
        if (configuration.sevenZipExecutePath && configuration.sevenZipExecutePath.length() > 0) {
            tinkerPatchConfiguration.sevenZip.path = configuration.sevenZipExecutePath
        } else {
            tinkerPatchConfiguration.sevenZip.zipArtifact = configuration.sevenZipArtifact
        }

        // Logs the extension's own description of the values just applied.
        project.logger.error(configuration.description())
    }
}
