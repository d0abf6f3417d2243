/*
 * Keeps resource ids stable between a backed-up build and its patch, since a patch keeps the old
 * classes.dex and the ids compiled into it. A full build has aapt write R.txt and saves its
 * `int <type> <name> <id>` entries as public.txt. A patch build turns the backup's public.txt into
 * values/public.xml in the merged resources, so aapt gives every kept resource its old id.
 */
package com.xk.wormhole.gradle.task.sys

import com.android.build.gradle.api.ApkVariant
import com.android.build.gradle.tasks.ProcessAndroidResources
import com.xk.wormhole.gradle.scope.GlobalScope
import com.xk.wormhole.gradle.scope.WormholeVariantScope
import com.xk.wormhole.gradle.task.TaskManager
import com.xk.wormhole.gradle.util.Plog

class ProcessResourcesTask extends SysTask<ProcessAndroidResources> {

    private List<String> aaptParameters

    ProcessResourcesTask(TaskManager manager, ApkVariant variant, WormholeVariantScope wormholeScope) {
        super(manager, variant, wormholeScope)
    }

    @Override
    protected ProcessAndroidResources getTask() {
        return variant.outputs[0].processResources
    }

    @Override
    void beforeExecute() {
        if (GlobalScope.isGeneratePatch) {
            writePublicXml(wormholeScope.getBackupPublicTxt(), new File(task.resDir, 'values/public.xml'))
        } else {
            if (task.textSymbolOutputDir == null) {
                task.textSymbolOutputDir = new File(wormholeScope.getWormholeBuildDir(), 'symbols')
            }
            task.textSymbolOutputDir.mkdirs()
            // The Android plugin passes the directory on to aapt only for apps with libraries, so
            // it is added to aapt's parameters for this run and taken off again after it.
            aaptParameters = task.aaptOptions.additionalParameters
            task.aaptOptions.additionalParameters = (aaptParameters ?: []) +
                    ['--output-text-symbols', task.textSymbolOutputDir.absolutePath]
        }
    }

    @Override
    void afterExecute() {
        if (GlobalScope.isGeneratePatch) {
            return
        }
        task.aaptOptions.additionalParameters = aaptParameters
        File rTxt = new File(task.textSymbolOutputDir, 'R.txt')
        File publicTxt = wormholeScope.getStarkBuildPublicTxtFile()
        publicTxt.text = rTxt.readLines().findAll { it.startsWith('int ') }.collect { it + '\n' }.join('')
    }

    /** Writes an entry `<public type name id/>` for each `int <type> <name> <id>` line but styleables. */
    static void writePublicXml(File publicTxt, File publicXml) {
        if (!publicTxt.exists()) {
            Plog.q("public.txt $publicTxt is not exists.")
            return
        }
        publicXml.parentFile.mkdirs()
        def xml = new StringBuilder('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        publicTxt.eachLine { line ->
            def parts = line.trim().split(' ')
            if (parts.length == 4 && parts[1] != 'styleable') {
                xml.append("    <public type=\"${parts[1]}\" name=\"${parts[2]}\" id=\"${parts[3]}\"/>\n")
            }
        }
        publicXml.text = xml.append('</resources>\n').toString()
    }
}
