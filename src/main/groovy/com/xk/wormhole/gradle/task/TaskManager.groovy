/*
 * Registers Wormhole build tasks for Android application variants once the project has been
 * evaluated. configTasks filters variants using GlobalScope flags and builds one
 * WormholeVariantScope per accepted variant. It then configures the system tasks into that scope
 * and adds a backup task and a patch task. The backup task copies the variant's wormhole build
 * directory into its backup directory, except while a patch is being generated.
 */
package com.xk.wormhole.gradle.task

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApkVariant
import com.xk.wormhole.gradle.WormholeConstants
import com.xk.wormhole.gradle.WormholeExtension
import com.xk.wormhole.gradle.scope.GlobalScope
import com.xk.wormhole.gradle.scope.WormholeVariantScope
import com.xk.wormhole.gradle.task.sys.AssembleTask
import com.xk.wormhole.gradle.task.sys.GenerateWormholeConfigTask
import com.xk.wormhole.gradle.task.sys.ProcessResourcesTask
import com.xk.wormhole.gradle.task.sys.TransformWormholeTask

import org.apache.commons.io.FileUtils
import org.gradle.api.Project

class TaskManager {
    Project project
    AppExtension android
    WormholeExtension wormhole

    TaskManager(Project project, AppExtension android, WormholeExtension wormhole) {
        this.project = project
        this.android = android
        this.wormhole = wormhole
    }

    void configTasks() {
        // Deferring to afterEvaluate lets the variants and build types from the android block
        // exist before tasks are attached to them.
        project.afterEvaluate {
            android.applicationVariants.all { ApkVariant variant ->
                // unless every variant is enabled, only release variants get the wormhole tasks
                if (!GlobalScope.allWormhole) {
                    // With allWormhole false and releaseWormhole false, no variant gets any task.
                    // With releaseWormhole true, a "Release" build type passes because the check
                    // ignores case, while "debug" is skipped.
                    if (!GlobalScope.releaseWormhole) {
                        return
                    }
                    if (!"release".equalsIgnoreCase(variant.buildType.name)) {
                        return
                    }
                }

                def wormholeScope = new WormholeVariantScope(project, variant)
                configSysTasks(wormholeScope, variant)
                configWormholeTasks(wormholeScope, variant)
            }
        }
    }

    private void configSysTasks(WormholeVariantScope wormholeScope, ApkVariant variant) {
        // Each system task is stored on the shared scope right after config(), before the next
        // task is built with that same scope.
        def generateWormholeConfig = new GenerateWormholeConfigTask(this, variant, wormholeScope)
        generateWormholeConfig.config()
        wormholeScope.generateWormholeConfig = generateWormholeConfig

        def processResources = new ProcessResourcesTask(this, variant, wormholeScope)
        processResources.config()
        wormholeScope.processResources = processResources

        def assemble = new AssembleTask(this, variant, wormholeScope)
        assemble.config()
        wormholeScope.assemble = assemble

        // The transform task is configured but, unlike the three before it, not kept on the scope.
        def transformTask = new TransformWormholeTask(this, variant, wormholeScope)
        transformTask.config()
    }

    private void configWormholeTasks(WormholeVariantScope wormholeScope, ApkVariant variant) {
        def scope = variant.variantData.scope

        // backup task
        def backupTask = project.task(scope.getTaskName(
                WormholeConstants.TASK_BACKUP))
        backupTask.group = WormholeConstants.TASKS_GROUP
        backupTask.doLast {
            doBackup(variant, wormholeScope)
        }

        // generate patch task
        def patchTask = project.task(scope.getTaskName(
                WormholeConstants.TASK_GENERATE_PATCH))
        patchTask.group = WormholeConstants.TASKS_GROUP
        // The patch task adds no actions here; it only forces the variant's assemble task to run
        // first.
        patchTask.dependsOn(variant.assemble)
    }

    void doBackup(ApkVariant variant, WormholeVariantScope wormholeScope) {
        // While a patch is being generated the backup directory is not overwritten.
        if (GlobalScope.isGeneratePatch) {
            return
        }
        // Deleting first makes the backup an exact copy, with no stale files left from an earlier
        // copy.
        FileUtils.deleteDirectory(wormholeScope.getBackupDir())
        FileUtils.copyDirectory(wormholeScope.getWormholeBuildDir(), wormholeScope.getBackupDir())
    }
}
