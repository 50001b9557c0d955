/*
 * tinkerSupportProcess<Variant>Proguard: writes the rules that keep the application classes the
 * manifest task names (the app's own and TINKER_APPLICATION) and adds the file to the variant's
 * proguard files, which the proguard task that depends on this one reads.
 */
package com.tencent.bugly.build.gradle.tasks

import com.tencent.bugly.build.gradle.TinkerSupportPlugin
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class TinkerSupportProguardConfigTask extends DefaultTask {

    public static final String PROGUARD_CONFIG_PATH = TinkerSupportPlugin.BUGLY_INTERMEDIATES + "tinker_support_proguard.pro"

    def applicationVariant

    @TaskAction
    void updateProguardConfig() {
        File file = project.file(PROGUARD_CONFIG_PATH)
        file.parentFile.mkdirs()
        file.text = "-keep class ${TinkerSupportManifestTask.TINKER_APPLICATION} { *; }\n" +
                "-keep class * extends android.app.Application { <init>(); }\n"
        applicationVariant.buildType.buildType.proguardFile(file)
    }
}
