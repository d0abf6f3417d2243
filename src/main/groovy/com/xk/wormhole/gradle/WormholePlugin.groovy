/*
 * Gradle plugin entry point for Wormhole. It first checks the requested task names to decide
 * whether this build generates a patch. For an Android application project it then reads switches
 * from a properties file into static GlobalScope flags and registers WormholeTransform. It sets
 * multidex from those flags and hands task setup to TaskManager. The patch check runs first so
 * that the multidex decision can see it.
 */
package com.xk.wormhole.gradle

import com.android.build.gradle.AppExtension
import com.xk.wormhole.gradle.scope.GlobalScope
import com.xk.wormhole.gradle.task.TaskManager
import com.xk.wormhole.gradle.transforms.WormholeTransform
import com.xk.wormhole.gradle.util.Plog
import org.gradle.api.Plugin
import org.gradle.api.Project

class WormholePlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        def android = project.extensions.findByName('android')
        def stark = project.extensions.create('Wormhole', WormholeExtension)

        // Plog is assigned its logger before the first Plog call.
        Plog.logger = project.logger

        // Patch generation is detected from the requested task names; a Gradle daemon keeps the
        // flag from an earlier build, so each build starts without it.
        GlobalScope.isGeneratePatch = false
        for (def name : project.gradle.startParameter.taskNames) {
            // A substring match, so any requested task whose name contains the constant switches
            // on patch mode; the loop stops at the first match.
            if (name.contains(WormholeConstants.TASK_GENERATE_PATCH)) {
                GlobalScope.isGeneratePatch = true
                break
            }
        }

        // Only application projects are configured; for any other extension type the plugin just
        // creates the extension and sets the patch flag.
        if (android instanceof AppExtension) {
            resolveStarkProperties(project)

            android.registerTransform(new WormholeTransform())

            Plog.q("Wormhole multiDexEnabled = ${GlobalScope.multiDexEnabled} isGeneratePatch = ${GlobalScope.isGeneratePatch}")
            // Patch builds turn multidex off. For example, multiDexEnabled=true in the properties
            // file together with a patch task gives false.
            android.defaultConfig.multiDexEnabled =
                    GlobalScope.multiDexEnabled && !GlobalScope.isGeneratePatch

            TaskManager taskManager = new TaskManager(project, android, stark)
            taskManager.configTasks()
        }
    }

    private static void resolveStarkProperties(Project project) {
        // Reads the Wormhole properties file from the project directory into GlobalScope flags. If
        // the file is missing, it is first created with commented defaults.
        File wormholeFile = new File(project.projectDir, WormholeConstants.WORMHOLE_PROPERTIES_FILE)

        // Write a default properties file on first use
        if (!wormholeFile.exists()) {
            wormholeFile.createNewFile()
            wormholeFile.append('# If autoBackup is true.\n')
            wormholeFile.append('# Wormhole plugin will automatically backup the files needed to generate the patch.\n')
            wormholeFile.append('# Otherwise, you need to perform the Wormhole backup task manually.\n')
            wormholeFile.append('autoBackup=false\n\n')

            wormholeFile.append('# If allWormhole is true.\n')
            wormholeFile.append('# Wormhole plugin will inject redirection code into all BuildType(debug/release).\n')
            wormholeFile.append('# You\'d better disable this configuration at the development stage.\n')
            wormholeFile.append('allWormhole=false\n\n')

            wormholeFile.append('# If releaseWormhole is true.\n')
            wormholeFile.append('# Wormhole plugin will inject redirection code into release stage.\n')
            wormholeFile.append('releaseWormhole=true\n\n')

            wormholeFile.append('# If your project needs to use multidex.\n')
            wormholeFile.append('# You\'d better get rid of the `multiDexEnabled = true` in build.gradle and enable it here.\n')
            wormholeFile.append("multiDexEnabled=false\n\n")
        }

        Properties wormholeProperties = new Properties()
        wormholeFile.withInputStream { wormholeProperties.load(it) }

        // Boolean.valueOf yields true only for the text "true" in any case; any other value gives
        // false.
        GlobalScope.autoBackup = Boolean.valueOf(wormholeProperties.get('autoBackup'))
        GlobalScope.allWormhole = Boolean.valueOf(wormholeProperties.get('allWormhole'))
        GlobalScope.releaseWormhole = Boolean.valueOf(wormholeProperties.get('releaseWormhole'))
        GlobalScope.multiDexEnabled = Boolean.valueOf(wormholeProperties.get('multiDexEnabled'))
    }
}
