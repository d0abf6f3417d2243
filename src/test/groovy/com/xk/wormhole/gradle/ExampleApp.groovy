/*
 * A temporary copy of example/ whose buildscript takes the freshly built plugin from target/,
 * built with Debian's gradle.
 */
package com.xk.wormhole.gradle

import org.apache.commons.io.FileUtils

class ExampleApp {

    // A dotted folder name holding ".apk", as a project directory may have
    final File dir = File.createTempDir('my.apkapp', '')

    ExampleApp(String properties = null) {
        def skipped = ['build', '.gradle', 'wormhole', WormholeConstants.WORMHOLE_PROPERTIES_FILE].collect { new File('example', it) }
        FileUtils.copyDirectory(new File('example'), dir, { !(it in skipped) } as FileFilter)
        def jars = ['target/classes'] + new File('target/runtime-classpath.txt').text.trim().split(File.pathSeparator).toList()
        def classpath = jars.collect { "'${new File(it).absolutePath}'" }.join(', ')
        file('build.gradle').text = file('build.gradle').text.replace(
                "classpath 'com.xk.wormhole:wormhole-gradle:1.0.0'", "classpath files($classpath)")
        if (properties != null) {
            file(WormholeConstants.WORMHOLE_PROPERTIES_FILE).text = properties
        }
    }

    File file(String path) {
        return new File(dir, path)
    }

    File backup(String name) {
        return file("wormhole/com.xk.wormhole.example/1/backup/release/$name")
    }

    /** Runs gradle with these arguments and returns its output; fails unless the exit code is as expected. */
    String run(List<String> args, int expected = 0) {
        def process = new ProcessBuilder(['gradle', '--offline'] + args).directory(dir).redirectErrorStream(true).start()
        String output = process.inputStream.text
        assert process.waitFor() == expected : output
        return output
    }
}
