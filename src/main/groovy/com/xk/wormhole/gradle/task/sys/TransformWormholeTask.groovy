/*
 * Hooks the variant's task of WormholeTransform, transformClassesWithWormholeFor<Variant>. The
 * transform itself does the work, so both hooks are empty.
 */
package com.xk.wormhole.gradle.task.sys

import com.android.build.gradle.api.ApkVariant
import com.xk.wormhole.gradle.scope.WormholeVariantScope
import com.xk.wormhole.gradle.task.TaskManager
import org.gradle.api.Task

class TransformWormholeTask extends SysTask<Task> {

    TransformWormholeTask(TaskManager manager, ApkVariant variant, WormholeVariantScope wormholeScope) {
        super(manager, variant, wormholeScope)
    }

    @Override
    protected Task getTask() {
        return project.tasks.findByName("transformClassesWithWormholeFor${variant.name.capitalize()}")
    }

    @Override
    void beforeExecute() {

    }

    @Override
    void afterExecute() {

    }
}
