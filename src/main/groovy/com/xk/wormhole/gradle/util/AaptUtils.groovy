/*
 * Archive steps for turning a built APK into a patch: unzipping it, and rewriting its entries
 * with the build tools' aapt.
 */
package com.xk.wormhole.gradle.util

import org.apache.commons.io.FileUtils
import org.gradle.api.Project

import java.util.zip.ZipFile

class AaptUtils {

    /** Unzips every entry of apFile into `dir/name`, emptied first, and returns that directory. */
    static File unzipApAllFile(File dir, File apFile, String name) {
        File unzipDir = new File(dir, name)
        FileUtils.deleteDirectory(unzipDir)
        unzipDir.mkdirs()
        new ZipFile(apFile).withCloseable { zip ->
            zip.entries().each { entry ->
                File out = new File(unzipDir, entry.name)
                if (entry.directory) {
                    out.mkdirs()
                } else {
                    out.parentFile.mkdirs()
                    zip.getInputStream(entry).withCloseable { out.bytes = it.bytes }
                }
            }
        }
        return unzipDir
    }

    /**
     * Removes the filtered entries from apFile, then adds the updated ones, given as paths
     * relative to unzipDir, in their new form.
     */
    static void updateApFile(Project project, String aaptExe, File apFile, File unzipDir,
                             Set updated, Set filtered) {
        if (!filtered.isEmpty()) {
            project.exec {
                executable aaptExe
                args(['remove', apFile.absolutePath] + filtered.toList())
            }
        }
        if (!updated.isEmpty()) {
            project.exec {
                workingDir unzipDir
                executable aaptExe
                args(['add', apFile.absolutePath] + updated.toList())
            }
        }
    }
}
