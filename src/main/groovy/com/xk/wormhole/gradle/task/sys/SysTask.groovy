/*
 * Base for plugin logic tied to one Gradle task of an APK variant. The constructor copies the
 * project, the Android extension and the Wormhole extension from the manager. It then resolves the
 * target task through the subclass's `getTask()`. Calling `config()` afterwards registers the
 * before and after actions on that task.
 */
package com.xk.wormhole.gradle.task.sys

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApkVariant
import com.xk.wormhole.gradle.WormholeExtension
import com.xk.wormhole.gradle.scope.WormholeVariantScope
import com.xk.wormhole.gradle.task.TaskManager

import org.gradle.api.Project
import org.gradle.api.Task

/**
 * Hooks into an existing task of the build: {@link #beforeExecute()} runs
 * before it and {@link #afterExecute()} after it.
 */
abstract class SysTask<T extends Task> {
    protected TaskManager manager
    protected WormholeVariantScope wormholeScope
    protected Project project
    protected AppExtension android
    protected WormholeExtension wormhole
    protected ApkVariant variant

    protected T task

    SysTask(TaskManager manager, ApkVariant variant, WormholeVariantScope wormholeScope) {
        this.manager = manager
        this.project = manager.project
        this.android = manager.android
        this.wormhole = manager.wormhole
        this.wormholeScope = wormholeScope
        this.variant = variant
        // `getTask()` is called inside this constructor, after `variant` and `wormholeScope` are
        // set. Subclasses can read those fields there but not their own fields.
        this.task = getTask()
    }

    void config() {
        // If no task is resolved, nothing is registered and both hooks are silently never called.
        if (task != null) {
            // `doFirst` and `doLast` actions run only when the task actually executes, not when it
            // is skipped or up to date.
            task.doFirst {
                beforeExecute()
            }
            task.doLast {
                afterExecute()
            }
        }
    }

    protected abstract T getTask()

    abstract void beforeExecute()

    abstract void afterExecute()

}
