/*
 * Drives the example app's release build through gradle to check what a full build leaves in
 * build/wormhole/release and when that is copied to the backup directory. With autoBackup=true the
 * hash, public ids and apk are kept and backed up. A second build with autoBackup=false and a new
 * raw resource must change the build outputs but leave the backup as it was. The second test
 * checks that wormholeBackupRelease replaces a backup's contents outright.
 */
package com.xk.wormhole.gradle

import org.junit.Test

class BackupTest {

    @Test
    void fullBuildKeepsHashIdsAndApkAndBacksThemUpOnlyWithAutoBackup() {
        def app = new ExampleApp('autoBackup=true\nreleaseWormhole=true\n')
        app.run(['assembleRelease'])
        def hash = app.file('build/wormhole/release/build_hash.txt').text
        def config = app.file('build/generated/source/buildConfig/release/' +
                WormholeConstants.WORMHOLE_CORE_RUNTIME_PACKAGE_NAME.replace('.', '/') + '/WormholeConfig.java').text
        // The generated config class carries the same hash as build_hash.txt, which ties a later
        // patch to this build.
        assert config.contains("BUILD_HASH = \"$hash\"")
        // public.txt keeps only the `int` lines, each with an app id of 0x7f and six hex digits.
        assert app.file('build/wormhole/release/public.txt').text =~ /(?m)^int raw greeting 0x7f[0-9a-f]{6}$/
        assert app.file('build/wormhole/release/build.apk').bytes ==
                app.file('build/outputs/apk/wormhole-example-release-unsigned.apk').bytes
        ['build_hash.txt', 'public.txt', 'build.apk'].each {
            assert app.backup(it).bytes == app.file("build/wormhole/release/$it").bytes
        }

        // With backup off, only the build directory should follow the new alpha resource, while
        // the backup keeps the first build.
        app.file(WormholeConstants.WORMHOLE_PROPERTIES_FILE).text = 'autoBackup=false\nreleaseWormhole=true\n'
        app.file('src/main/res/raw/alpha.txt').text = 'alpha\n'
        app.run(['assembleRelease'])
        assert app.file('build/wormhole/release/build_hash.txt').text != hash
        assert app.file('build/wormhole/release/public.txt').text.contains('int raw alpha 0x7f')
        assert app.backup('build_hash.txt').text == hash
        assert !app.backup('public.txt').text.contains('alpha')
    }

    @Test
    void backupTaskReplacesAStaleBackupWithTheBuildDir() {
        def app = new ExampleApp()
        app.run(['assembleRelease'])
        app.backup('stale.txt').parentFile.mkdirs()
        // The build never writes this file, so it must be gone once the backup task has run.
        app.backup('stale.txt').text = 'old'
        def output = app.run(['tasks', 'wormholeBackupRelease'])
        // The `tasks` report lists the task under its group heading.
        assert output =~ /(?s)Wormhole tasks\n-+\n.*wormholeBackupRelease/
        def build = app.file('build/wormhole/release')
        // Equal name lists mean the backup holds exactly the build directory's files, so stale.txt
        // was removed.
        assert app.backup('').list().sort() == build.list().sort()
        build.eachFile { assert app.backup(it.name).bytes == it.bytes }
    }
}
