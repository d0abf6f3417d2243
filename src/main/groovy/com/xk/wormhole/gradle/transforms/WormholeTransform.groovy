/*
 * Transform over the app's class files, so its task is transformClassesWithWormholeFor<Variant>.
 * It injects nothing: every directory and jar input is copied unchanged to its output location,
 * so the app's classes reach dex.
 */
package com.xk.wormhole.gradle.transforms

import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformException
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.internal.pipeline.TransformManager
import org.apache.commons.io.FileUtils

class WormholeTransform extends Transform {

    @Override
    String getName() {
        return 'wormhole'
    }

    @Override
    Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS
    }

    @Override
    Set<QualifiedContent.Scope> getScopes() {
        return TransformManager.SCOPE_FULL_PROJECT
    }

    @Override
    boolean isIncremental() {
        return false
    }

    @Override
    void transform(TransformInvocation invocation)
            throws TransformException, InterruptedException, IOException {
        def outputProvider = invocation.outputProvider
        // Not incremental, so every run starts from empty outputs.
        outputProvider.deleteAll()
        invocation.inputs.each { input ->
            input.directoryInputs.each { dir ->
                def dest = outputProvider.getContentLocation(dir.name, dir.contentTypes, dir.scopes,
                        Format.DIRECTORY)
                FileUtils.copyDirectory(dir.file, dest)
            }
            input.jarInputs.each { jar ->
                def dest = outputProvider.getContentLocation(jar.name, jar.contentTypes, jar.scopes,
                        Format.JAR)
                FileUtils.copyFile(jar.file, dest)
            }
        }
    }
}
