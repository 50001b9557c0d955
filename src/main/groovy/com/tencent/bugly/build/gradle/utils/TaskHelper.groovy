package com.tencent.bugly.build.gradle.utils

import org.gradle.api.Project
import org.gradle.api.Task

class TaskHelper {

    /** The variant's proguard task as the Android Gradle plugin names it, or null without one. */
    static Task getProguardTask(Project project, String variantName) {
        return project.tasks.findByName("transformClassesAndResourcesWithProguardFor${variantName}")
    }
}
