/*
 * tinkerSupportProcess<VariantOutput>Manifest (one per output, e.g. per ABI split): runs after
 * tinker's manifest task and before resource processing. It writes the current
 * tinkerSupport.tinkerId (the flavored one once process<Variant>Manifest has set it) into the
 * merged manifest and, with enableProxyApplication, puts TINKER_APPLICATION in place of the
 * app's application class, whose name it keeps in REAL_APPLICATION.
 */
package com.tencent.bugly.build.gradle.tasks

import com.tencent.bugly.build.gradle.TinkerSupportExtension
import groovy.xml.XmlUtil
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class TinkerSupportManifestTask extends DefaultTask {

    public static final String TINKER_APPLICATION = "com.tencent.bugly.TinkerProxyApplication"
    public static final String TINKER_ID = "TINKER_ID"
    public static final String REAL_APPLICATION = "TINKER_REAL_APPLICATION"

    def variant
    String outputVariantName
    boolean hasFlavors
    File manifestPath

    @TaskAction
    void updateManifest() {
        TinkerSupportExtension configuration = project.tinkerSupport
        Node manifest = new XmlParser(false, false).parse(manifestPath)
        Node application = manifest.application[0]
        putMetaData(application, TINKER_ID, configuration.tinkerId)
        if (configuration.enableProxyApplication) {
            putMetaData(application, REAL_APPLICATION, application.attribute('android:name') ?: 'android.app.Application')
            application.attributes()['android:name'] = TINKER_APPLICATION
        }
        manifestPath.setText(XmlUtil.serialize(manifest), 'UTF-8')
        project.logger.error("${name}: tinkerId ${configuration.tinkerId} written to ${manifestPath}")
    }

    static void putMetaData(Node application, String name, String value) {
        Node metaData = application.'meta-data'.find { it.attribute('android:name') == name }
        if (metaData == null) {
            metaData = application.appendNode('meta-data', ['android:name': name])
        }
        metaData.attributes()['android:value'] = value
    }
}
