package com.xk.wormhole.gradle

import com.android.build.gradle.api.ApkVariant
import com.xk.wormhole.gradle.exception.WormholeException
import com.xk.wormhole.gradle.scope.GlobalScope
import com.xk.wormhole.gradle.scope.WormholeVariantScope
import com.xk.wormhole.gradle.task.TaskManager
import com.xk.wormhole.gradle.task.sys.AssembleTask
import com.xk.wormhole.gradle.task.sys.ProcessResourcesTask
import com.xk.wormhole.gradle.util.Plog
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.junit.After
import org.junit.Before
import org.junit.Test

import static groovy.test.GroovyAssert.shouldFail

/** A variant as the Android plugin's own class gives it, with its variant data. */
interface DataVariant extends ApkVariant {
    /**
     * Lets the map below coerce to a type that answers getVariantData as well as ApkVariant's
     * methods.
     */
    Object getVariantData()
}

class PatchRulesTest {

    File dir = File.createTempDir()
    List<List> execs = []
    /**
     * exec runs the spec against an Expando that only collects args, so each call appends one
     * argument list to execs in call order and no process starts.
     */
    Project project = [getProjectDir: { dir }, getName: { 'app' }, exec: { Closure spec ->
        def args = []
        spec.delegate = new Expando(executable: {}, workingDir: {}, args: { args.addAll(it) })
        spec()
        execs << args
        null
    }] as Project
    /**
     * The nested maps follow the property path
     * variantData.scope.globalScope.androidBuilder.targetInfo.buildTools, and getPath answers
     * 'aapt' for any argument.
     */
    ApkVariant variant = [getApplicationId: { 'com.example' }, getVersionCode: { 1 }, getName: { 'release' },
                          getAssemble: { null },
                          getVariantData: { [scope: [globalScope: [androidBuilder: [targetInfo: [buildTools: [getPath: { 'aapt' }]]]]]] }] as DataVariant

    @Before
    void silenceLog() {
        // Plog.logger is static and starts null, so it must be set before code under test logs;
        // this one drops every quiet message.
        Plog.logger = [quiet: { String message -> }] as Logger
    }

    @After
    void leavePatchMode() {
        // Keeps patch mode from leaking into the next test.
        GlobalScope.isGeneratePatch = false
    }

    @Test
    void patchBuildHashComesFromANonBlankBackupHashFile() {
        GlobalScope.isGeneratePatch = true
        def scope = new WormholeVariantScope(project, variant)
        assert shouldFail(WormholeException) { scope.buildHash }.message == 'To generate patch, build hash file not exists!'
        // Whitespace-only content is rejected just like a missing file, and the next step shows
        // the hash is read trimmed.
        scope.backupHashFile.text = ' \n'
        assert shouldFail(WormholeException) { scope.buildHash }.message == 'To generate patch, build hash cannot empty!'
        scope.backupHashFile.text = 'abc\n'
        assert scope.buildHash == 'abc'
    }

    @Test
    void doPatchRemovesWhatIsNotShippedAndAddsChangedAndNewEntries() {
        def apk = new File(dir, 'app.apk')
        def files = { String name, Map entries ->
            entries.each { path, text -> new File(dir, "$name/$path").with { parentFile.mkdirs(); it.text = text } }
            new File(dir, name)
        }
        // Against the backup, a.txt and resources.arsc changed, b.txt and META-INF are new,
        // classes.dex differs, and the manifest and c.txt are equal.
        def unzip = files('apk_unzip', ['classes.dex': 'new dex', 'META-INF/MANIFEST.MF': 'm', 'AndroidManifest.xml': 'same',
                                        'res/raw/a.txt': 'changed', 'res/raw/b.txt': 'new', 'assets/c.txt': 'same',
                                        'resources.arsc': 'table 2'])
        def backup = files('backup_apk_unzip', ['classes.dex': 'old dex', 'AndroidManifest.xml': 'same',
                                                'res/raw/a.txt': 'old', 'assets/c.txt': 'same', 'resources.arsc': 'table 1'])
        new AssembleTask(new TaskManager(project, null, null), variant, new WormholeVariantScope(project, variant))
                .doPatch(apk, unzip, backup)

        // Every entry except classes.dex is removed, changed or not, so the built dex stays in the
        // archive.
        assert execs[0][0] == 'remove' && execs[0][1] == apk.absolutePath
        assert execs[0].drop(2).sort() == ['AndroidManifest.xml', 'META-INF/MANIFEST.MF', 'assets/c.txt',
                                           'res/raw/a.txt', 'res/raw/b.txt', 'resources.arsc']
        assert execs[1][0] == 'add' && execs[1][1] == apk.absolutePath
        // Only a.txt (changed) and b.txt (new) come back; equal entries and META-INF stay out, and
        // resources.arsc returns as a diff next to the properties entry.
        assert execs[1].drop(2).sort() == ['res/raw/a.txt', 'res/raw/b.txt', 'resources.arsc.jdiff',
                                           WormholeConstants.WORMHOLE_PROPERTIES_FILE]
    }

    @Test
    void publicXmlKeepsEveryIdButStyleables() {
        def publicTxt = new File(dir, 'public.txt')
        // The styleable line also has four parts, yet it must be dropped; the other two keep their
        // order.
        publicTxt.text = 'int raw greeting 0x7f020000\nint attr size 0x7f010000\nint styleable View_size 0\n'
        def publicXml = new File(dir, 'res/values/public.xml')
        ProcessResourcesTask.writePublicXml(publicTxt, publicXml)
        def entries = new XmlSlurper().parse(publicXml).public.collect { "${it.@type} ${it.@name} ${it.@id}" }
        assert entries == ['raw greeting 0x7f020000', 'attr size 0x7f010000']
    }
}
