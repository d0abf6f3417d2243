/*
 * Post-processes an Android variant's assemble output, either turning the built APK into a patch
 * or keeping it as a full build. In patch mode, afterExecute unzips the new APK and the backed-up
 * APK next to the output. doPatch then sorts every entry into resources to drop and resources to
 * ship, and AaptUtils rewrites the APK from those two sets. The result is saved under a .patch
 * name. The GlobalScope flags and the scope's backup file decide which path runs.
 */
package com.xk.wormhole.gradle.task.sys

import com.android.build.gradle.api.ApkVariant
import com.android.sdklib.BuildToolInfo
import com.xk.wormhole.gradle.WormholeConstants
import com.xk.wormhole.gradle.scope.GlobalScope
import com.xk.wormhole.gradle.scope.WormholeVariantScope
import com.xk.wormhole.gradle.task.TaskManager
import com.xk.wormhole.gradle.util.AaptUtils
import com.xk.wormhole.gradle.util.Plog
import com.xk.wormhole.gradle.util.hash.HashUtil
import groovy.io.FileType
import io.sigpipe.jbsdiff.ui.FileUI
import org.apache.commons.io.FileUtils
import org.gradle.api.DefaultTask

class AssembleTask extends SysTask<DefaultTask> {

    AssembleTask(TaskManager manager,
                 ApkVariant variant,
                 WormholeVariantScope starkScope) {
        super(manager, variant, starkScope)
    }

    @Override
    protected DefaultTask getTask() {
        // The wrapped task is the variant's own assemble task, so these hooks run around it.
        return variant.assemble
    }

    @Override
    void beforeExecute() {

    }

    @Override
    void afterExecute() {
        // Only the first variant output's file is handled.
        File apkFile = variant.outputs[0].outputFile
        if (GlobalScope.isGeneratePatch) {
            def backupApkFile = wormholeScope.backupApkFile
            // With no backup APK there is nothing to diff against, so the built APK is left
            // untouched.
            if (backupApkFile == null || !backupApkFile.exists()) {
                Plog.q("backupApkFile $backupApkFile is not exists.")
                return
            }
            File unzipApkDir = AaptUtils.unzipApAllFile(apkFile.parentFile, apkFile,
                    'apk_unzip')
            File unzipBackupApkDir = AaptUtils.unzipApAllFile(apkFile.parentFile,
                    backupApkFile, 'backup_apk_unzip')
            doPatch(apkFile, unzipApkDir, unzipBackupApkDir)
            // Only the file name is renamed, so /out/app.apk becomes /out/app.patch.
            File patchFile = new File(apkFile.parentFile, apkFile.name.replace(".apk", ".patch"))
            FileUtils.copyFile(apkFile, patchFile)
            FileUtils.deleteQuietly(apkFile)
            FileUtils.deleteDirectory(unzipApkDir)
            FileUtils.deleteDirectory(unzipBackupApkDir)
        } else {
            // In a full build, the APK is copied to the scope's build location and backed up only
            // when autoBackup is set.
            FileUtils.copyFile(apkFile, wormholeScope.starkBuildApkFile)
            if (GlobalScope.autoBackup) {
                manager.doBackup(variant, wormholeScope)
            }
        }
    }

    def doPatch(File apkFile, File unzipApkDir, File unzipBackupApkDir) {
        Set filteredResources = [] // 在胖包中过滤掉的资源
        Set updatedResources = [] // 差分包中包含的资源

        // Skips the unzip directory plus one separator, so a file /tmp/apk_unzip/res/a.xml yields
        // res/a.xml.
        Integer len = unzipApkDir.canonicalPath.length() + 1
        def isWindows = (File.separator != '/')

        unzipApkDir.eachFileRecurse(FileType.FILES) { file ->
            def path = file.canonicalPath.substring(len)
            if (isWindows) {
                // Backslashes become slashes so the prefix checks below and the entry names match
                // on Windows.
                path = path.replaceAll("\\\\", "/")
            }

            // Finds the same relative path inside the backup tree.
            File backupFile = new File(file.absolutePath.replace(
                    unzipApkDir.absolutePath, unzipBackupApkDir.absolutePath))

            if (path.endsWith(".dex")) {
                // 跳过 dex
                return Plog.q("skip dex $path.")
            }

            // Only the manifest, the resource table and entries whose path starts with assets or
            // res are kept as candidates for the patch.
            if (path == "resources.arsc" || path == "AndroidManifest.xml"
                    || path.startsWith("assets") || path.startsWith("res")) {
                // 必须是这几种格式
            } else {
                Plog.q("filter other $path.")
                return filteredResources.add(path)
            }

            if (!backupFile.exists()) {
                // 新增加的文件: it is in the built APK already, so it is taken out and added back
                filteredResources.add(path)
                updatedResources.add(path)
                return Plog.q("add resources $path.")
            }

            // Contents are compared by SHA-256, and an identical file is dropped from the patch.
            if (HashUtil.sha256(file.bytes) != HashUtil.sha256(backupFile.bytes)) {
                //修改过的文件
                Plog.q("filter resources $path.")
                // A changed file is dropped in full form and shipped as an update. For
                // resources.arsc, the shipped entry is a binary diff written beside it as
                // resources.arsc.jdiff.
                filteredResources.add(path)
                if (path == "resources.arsc") {
                    path = "resources.arsc.jdiff"
                    FileUI.diff(backupFile, file, new File(file.absolutePath + ".jdiff"))
                }
                Plog.q("add resources $path.")
                updatedResources.add(path)
            } else {
                Plog.q("filter resources $path.")
                filteredResources.add(path)
            }
        }

        // The properties file is created inside the unzip directory and listed by its relative
        // name, like the other entries.
        updatedResources.add(writePatchPropertiesContents(unzipApkDir))

        String aaptExe = variant.variantData.scope.globalScope.androidBuilder.targetInfo.
                buildTools.getPath(BuildToolInfo.PathId.AAPT)
        AaptUtils.updateApFile(project, aaptExe, apkFile, unzipApkDir, updatedResources, filteredResources)
    }

    /**
     * Appends key=value lines for the build hash and the current time in milliseconds, then
     * returns the file name for the update set.
     */
    private String writePatchPropertiesContents(File unzipApkDir) {
        File properties = new File(unzipApkDir, WormholeConstants.WORMHOLE_PROPERTIES_FILE)
        properties.append(WormholeConstants.KEY_WORMHOLE_PATCH_BUILD_HASH)
        properties.append("=")
        properties.append(wormholeScope.buildHash)
        properties.append("\n")

        properties.append(WormholeConstants.KEY_WORMHOLE_PATCH_BUILD_TIME)
        properties.append("=")
        properties.append(System.currentTimeMillis())
        properties.append("\n")

        return WormholeConstants.WORMHOLE_PROPERTIES_FILE
    }
}
