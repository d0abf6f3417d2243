/*
 * Holds the per-variant state of one Android build: a build hash and the file locations for its
 * outputs. Paths resolve under two roots. One is a working directory inside the Gradle build
 * directory. The other is a backup directory under the project directory, keyed by application id,
 * version code and variant name. Directory getters create their directories on every call, so
 * callers can write the returned files at once. The build hash is computed once and cached; in
 * patch mode it is read back from the backup hash file.
 */
package com.xk.wormhole.gradle.scope

import com.android.build.gradle.api.ApkVariant
import com.xk.wormhole.gradle.WormholeConstants
import com.xk.wormhole.gradle.exception.WormholeException
import com.xk.wormhole.gradle.task.sys.AssembleTask
import com.xk.wormhole.gradle.task.sys.GenerateWormholeConfigTask
import com.xk.wormhole.gradle.task.sys.ProcessResourcesTask
import com.xk.wormhole.gradle.util.Plog

import org.gradle.api.Project

class WormholeVariantScope {

    Project project
    ApkVariant variant
    GenerateWormholeConfigTask generateWormholeConfig
    ProcessResourcesTask processResources
    AssembleTask assemble

    /**
     * Cached hash; null and the empty string both count as not yet computed.
     */
    private String buildHash

    WormholeVariantScope(Project project, ApkVariant variant) {
        this.project = project
        this.variant = variant
    }

    /** 获取delta计算标识 */
    def getBuildHash() {
        // Computed once, and only on first use, so every later caller in this scope sees the same
        // value.
        if (buildHash == null || buildHash == "") {
            if (GlobalScope.isGeneratePatch) {
                // Patch mode depends on a hash file saved in the backup directory by an earlier
                // build. A missing or blank file aborts with WormholeException rather than
                // inventing a hash.
                def buildHashFile = getBackupHashFile()
                if (!buildHashFile.exists()) {
                    throw new WormholeException("To generate patch, build hash file not exists!")
                } else {
                    // Trimming drops a trailing newline, so a file holding only whitespace becomes
                    // empty and is rejected just below.
                    buildHash = buildHashFile.getText().trim()
                    if (buildHash == null || buildHash == "") {
                        throw new WormholeException("To generate patch, build hash cannot empty!")
                    }
                }
            } else {
                // Normal builds get a fresh random UUID. It is stored in its string form because
                // the field is typed String.
                buildHash = UUID.randomUUID()
            }
            // Logged only when the hash is first resolved, not on each call.
            Plog.q("${project.name} ${variant.name} build hash ${buildHash}")
        }
        return buildHash
    }

    /** 获取build目录 */
    def getWormholeBuildDir() {
        // Resolves to <buildDir>/<WORMHOLE_DIR>/<variant name>. This sits inside the build
        // directory, so a Gradle clean removes it.
        def starkDir = new File(project.getBuildDir(), WormholeConstants.WORMHOLE_DIR)
        def buildTypeDir = new File(starkDir, variant.name)
        if (!buildTypeDir.exists()) {
            buildTypeDir.mkdirs()
        }
        return buildTypeDir
    }

    /** 获取build monitor目录 */
    def getStarkBuildMonitorDir() {
        def monitorDir = new File(getWormholeBuildDir(), WormholeConstants.WORMHOLE_MONITOR_DIR)
        if (!monitorDir.exists()) {
            monitorDir.mkdirs()
        }
        return monitorDir
    }

    /** 获取build monitor类监控文件 */
    def getStarkBuildMonitorClassFile() {
        // The file itself is not created; only its parent monitor directory is ensured.
        return new File(getStarkBuildMonitorDir(), WormholeConstants.WORMHOLE_MONITOR_CLASS)
    }

    /** 获取build monitor方法监控文件 */
    def getStarkBuildMonitorMethodFile(String className) {
        // The class name is used as the file name as given, giving one monitor file per class.
        return new File(getStarkBuildMonitorDir(), className)
    }

    /** 获取build hash文件 */
    def getStarkBuildHashFile() {
        return new File(getWormholeBuildDir(), WormholeConstants.WORMHOLE_BUILD_HASH_FILE)
    }

    /** 获取build public.txt文件 */
    def getStarkBuildPublicTxtFile() {
        return new File(getWormholeBuildDir(), WormholeConstants.WORMHOLE_PUBLIC_TXT_FILE)
    }

    /** 获取build apk文件 */
    def getStarkBuildApkFile() {
        return new File(getWormholeBuildDir(), WormholeConstants.WORMHOLE_BUILD_APK_FILE)
    }

    /** 获取build mapping文件 */
    def getStarkBuildMappingFile() {
        return new File(getWormholeBuildDir(), WormholeConstants.WORMHOLE_BUILD_MAPPING_FILE)
    }

    /**
     * 获取备份目录 <br/>
     * <b>注意：备份目录是固定产物，build目录下被gradle clean可命令清除</b>
     */
    File getBackupDir() {
        // Rooted in the project directory so it survives clean. The application id and version
        // code keep each app version apart, e.g.
        // <projectDir>/<WORMHOLE_DIR>/<applicationId>/12/<WORMHOLE_BACKUP_DIR>/release.
        def starkDir = new File(project.getProjectDir(), WormholeConstants.WORMHOLE_DIR)
        def appDir = new File(starkDir, variant.applicationId)
        def versionCodeDir = new File(appDir, String.valueOf(variant.versionCode))
        def backupDir = new File(versionCodeDir, WormholeConstants.WORMHOLE_BACKUP_DIR)
        def buildTypeDir = new File(backupDir, variant.name)
        if (!buildTypeDir.exists()) {
            buildTypeDir.mkdirs()
        }
        return buildTypeDir
    }

    /** 获取backup monitor目录 */
    def getBackupMonitorDir() {
        def monitorDir = new File(getBackupDir(), WormholeConstants.WORMHOLE_MONITOR_DIR)
        if (!monitorDir.exists()) {
            monitorDir.mkdirs()
        }
        return monitorDir
    }

    /** 获取backup monitor类监控文件 */
    def getBackupMonitorClassFile() {
        return new File(getBackupMonitorDir(), WormholeConstants.WORMHOLE_MONITOR_CLASS)
    }

    /** 获取backup monitor方法监控文件 */
    def getBackupMonitorMethodFile(String className) {
        return new File(getBackupMonitorDir(), className)
    }

    /** 获取备份hash文件 */
    File getBackupHashFile() {
        // getBuildHash reads this file when generating a patch.
        return new File(getBackupDir(), WormholeConstants.WORMHOLE_BUILD_HASH_FILE)
    }

    /** 获取备份public.txt文件 */
    File getBackupPublicTxt() {
        return new File(getBackupDir(), WormholeConstants.WORMHOLE_PUBLIC_TXT_FILE)
    }

    /** 获取备份apk文件 */
    def getBackupApkFile() {
        return new File(getBackupDir(), WormholeConstants.WORMHOLE_BUILD_APK_FILE)
    }

    /** 获取备份mapping文件 */
    def getBackupMappingFile() {
        return new File(getBackupDir(), WormholeConstants.WORMHOLE_BUILD_MAPPING_FILE)
    }
}
