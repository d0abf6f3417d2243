/*
 * End-to-end patch run: a backed-up release build, then changed and added sources, then
 * wormholePatchRelease. It checks the patch archive's entries and properties, that its arsc diff
 * applied to the backup's arsc gives the new one, that the backup is untouched and a resource
 * keeps its backed-up id. A later full build in the same daemon must leave patch mode and write
 * the apk again.
 */
package com.xk.wormhole.gradle

import io.sigpipe.jbsdiff.Patch
import org.junit.Test

import java.util.zip.ZipFile

class PatchTest {

    /**
     * Reads one entry's bytes and closes the archive.
     */
    static byte[] entry(File zip, String name) {
        return new ZipFile(zip).withCloseable { it.getInputStream(it.getEntry(name)).bytes }
    }

    @Test
    void patchShipsChangedResourcesAndAnArscDiffAgainstTheBackup() {
        def app = new ExampleApp('autoBackup=true\nreleaseWormhole=true\n')
        app.run(['assembleRelease'])
        def backupFiles = ['build_hash.txt', 'public.txt', 'build.apk'].collectEntries { [it, app.backup(it).bytes] }
        def hash = app.backup('build_hash.txt').text
        def backupPublic = app.backup('public.txt').text

        // Greeting changes, alpha is new and info.txt changes, giving changed and new resources
        // plus a changed asset.
        app.file('src/main/res/raw/greeting.txt').text = 'Hello again\n'
        app.file('src/main/res/raw/alpha.txt').text = 'alpha\n'
        app.file('src/main/assets/info.txt').text = 'version=2\n'
        def output = app.run(['wormholePatchRelease'])
        assert output.contains("build hash $hash")

        def apk = app.file('build/outputs/apk/wormhole-example-release-unsigned.apk')
        def patch = app.file('build/outputs/apk/wormhole-example-release-unsigned.patch')
        // The patch run leaves only the .patch file: the apk and both unzip directories are gone.
        assert !apk.exists() && !app.file('build/outputs/apk/apk_unzip').exists() &&
                !app.file('build/outputs/apk/backup_apk_unzip').exists()
        def names = new ZipFile(patch).withCloseable { it.entries()*.name }
        // Only changed and new entries ship, plus classes.dex, the arsc diff and properties; the
        // unchanged manifest is absent.
        assert names.sort() == ['assets/info.txt', 'classes.dex', 'res/raw/alpha.txt', 'res/raw/greeting.txt',
                                'resources.arsc.jdiff', WormholeConstants.WORMHOLE_PROPERTIES_FILE]
        assert new String(entry(patch, 'res/raw/greeting.txt')) == 'Hello again\n'
        def properties = new Properties()
        properties.load(new ByteArrayInputStream(entry(patch, WormholeConstants.WORMHOLE_PROPERTIES_FILE)))
        assert properties[WormholeConstants.KEY_WORMHOLE_PATCH_BUILD_HASH] == hash
        assert properties[WormholeConstants.KEY_WORMHOLE_PATCH_BUILD_TIME].toLong() > 0

        def rebuilt = new ByteArrayOutputStream()
        // jbsdiff turns the backup's arsc and the shipped diff back into the exact arsc of this
        // build's resource package.
        Patch.patch(entry(app.backup('build.apk'), 'resources.arsc'), entry(patch, 'resources.arsc.jdiff'), rebuilt)
        assert rebuilt.toByteArray() == entry(app.file('build/intermediates/res/resources-release.ap_'), 'resources.arsc')

        backupFiles.each { name, bytes -> assert app.backup(name).bytes == bytes }
        def greetingId = { String text -> (text =~ /greeting\s*=?\s*(0x7f[0-9a-f]{6})/)[0][1] }
        // greeting keeps its backed-up id even though alpha was added.
        assert greetingId(app.file('build/generated/source/r/release/com/xk/wormhole/example/R.java').text) ==
                greetingId(backupPublic)

        // The same daemon then builds a full release again
        assert app.run(['assembleRelease']).contains('isGeneratePatch = false')
        // The apk that the patch run deleted is written again.
        assert apk.exists()
    }
}
