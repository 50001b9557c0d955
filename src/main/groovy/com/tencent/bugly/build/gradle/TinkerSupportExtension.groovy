/*
 * The tinkerSupport block of the app's build.gradle. The switches steer TinkerSupportPlugin; the
 * other values are copied into tinkerPatch when overrideTinkerPatchConfiguration is true; unset
 * ones stay null or false.
 */
package com.tencent.bugly.build.gradle

import java.lang.reflect.Modifier

class TinkerSupportExtension {

    boolean enable = true
    boolean overrideTinkerPatchConfiguration = false
    String tinkerId
    boolean autoGenerateTinkerId = false
    boolean enableProxyApplication = false

    String autoBackupApkDir
    String baseApkBackupDir
    String targetFileNamePrefix
    String buildAllFlavorsDir

    boolean tinkerEnable = true
    String baseApk
    boolean ignoreWarning = false
    boolean patchSigning = false
    String baseApkProguardMapping
    String baseApkResourceMapping
    boolean usingResourceMapping = false
    boolean keepDexApply = false
    boolean isProtectedApp = false
    boolean supportHotplugComponent = false
    String dexMode
    List dexPattern
    List dexLoader
    List libPattern
    List resPattern
    List resIgnoreChange
    Integer resLargeModSize
    Map packageConfigFields
    String sevenZipExecutePath
    String sevenZipArtifact

    String description() {
        TinkerSupportExtension.declaredFields.findAll { !it.synthetic && !Modifier.isStatic(it.modifiers) }
                .collect { "${it.name}: ${this."${it.name}"}" }.join("\n")
    }
}
