/*
 * Runs the example app through gradle to check the plugin's setup: the extension and transform it
 * adds, the default properties file it writes and how patch mode overrides multidex. It also
 * checks which variants get wormhole tasks under each switch, and that app classes and the
 * generated config class pass the transform into dex. Most runs use -m, so tasks are not executed
 * and only configuration shows.
 */
package com.xk.wormhole.gradle

import org.junit.Test

class WormholePluginTest {

    @Test
    void applyWritesDefaultsAndTurnsMultidexOffForPatches() {
        def app = new ExampleApp()
        // The appended afterEvaluate prints the extension, transforms and multidex flag once the
        // plugin has configured the project.
        app.file('build.gradle') << '''
afterEvaluate {
    println "check extension=${extensions.findByName('Wormhole') != null} transforms=${android.transforms*.name} multidex=${android.defaultConfig.multiDexEnabled}"
}
'''
        def output = app.run(['-m', 'assembleRelease'])
        assert output.contains('check extension=true transforms=[wormhole] multidex=false')
        def defaults = app.file(WormholeConstants.WORMHOLE_PROPERTIES_FILE).text
        // ExampleApp copies no properties file, so these are the defaults the plugin writes.
        ['autoBackup=false', 'allWormhole=false', 'releaseWormhole=true', 'multiDexEnabled=false'].each {
            assert defaults.contains(it)
        }

        app.file(WormholeConstants.WORMHOLE_PROPERTIES_FILE).text = 'releaseWormhole=true\nmultiDexEnabled=true\n'
        // This host has no multidex support library, so the build stops after the check
        assert app.run(['-m', 'assembleRelease'], 1).contains('multidex=true')
        // The patch task turns multidex off even though the file asks for it.
        output = app.run(['-m', 'wormholePatchRelease'])
        assert output.contains('isGeneratePatch = true')
        assert output.contains('multidex=false')
    }

    @Test
    void variantSwitchesChooseTheVariantsWithTasks() {
        def app = new ExampleApp()
        def cases = ['': ['wormholeBackupRelease', 'wormholePatchRelease'],
                     'allWormhole=true': ['wormholeBackupDebug', 'wormholeBackupRelease', 'wormholePatchDebug', 'wormholePatchRelease'],
                     'allWormhole=false\nreleaseWormhole=false': []]
        // All cases share one app directory, and each overwrites the properties file; the empty
        // case writes releaseWormhole=true.
        cases.each { properties, expected ->
            app.file(WormholeConstants.WORMHOLE_PROPERTIES_FILE).text = properties ?: 'releaseWormhole=true'
            // The `tasks --all` lines are trimmed and kept only when they are a wormhole backup or
            // patch task name.
            def tasks = app.run(['tasks', '--all']).readLines()*.trim().findAll { it ==~ /wormhole(Backup|Patch)\w+/ }
            assert tasks.sort() == expected : properties
        }
    }

    @Test
    void appClassesPassTheTransformIntoDex() {
        def app = new ExampleApp()
        assert app.run(['assembleRelease']).contains(':transformClassesWithWormholeForRelease')
        def dex = new java.util.zip.ZipFile(app.file('build/outputs/apk/wormhole-example-release-unsigned.apk')).withCloseable {
            // ISO-8859-1 maps each byte to one char, so type descriptors in the dex can be found
            // with contains.
            new String(it.getInputStream(it.getEntry('classes.dex')).bytes, 'ISO-8859-1')
        }
        assert dex.contains('Lcom/xk/wormhole/example/MainActivity;')
        // The generated WormholeConfig class is compiled and reaches dex along with the app's own
        // classes.
        assert dex.contains("L${WormholeConstants.WORMHOLE_CORE_RUNTIME_PACKAGE_NAME.replace('.', '/')}/WormholeConfig;")
    }
}
