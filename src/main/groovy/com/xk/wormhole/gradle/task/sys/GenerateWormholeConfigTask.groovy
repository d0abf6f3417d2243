/*
 * After the variant's BuildConfig generation task finishes, this writes one more Java source, a
 * `WormholeConfig` class in the Wormhole core runtime package. The class holds the variant's build
 * hash as a public static final String. The same hash is also written to a plain file supplied by
 * the variant scope. The inner generator collects fields and mixed items first. Then `generate()`
 * creates the package folder and writes the class with JavaWriter: `addField` entries come first,
 * then items in the order they were added.
 */
package com.xk.wormhole.gradle.task.sys

import com.android.build.gradle.api.ApkVariant
import com.android.build.gradle.tasks.GenerateBuildConfig
import com.android.builder.model.ClassField
import com.google.common.base.Charsets
import com.google.common.base.Preconditions
import com.google.common.collect.Lists
import com.google.common.io.Closer
import com.squareup.javawriter.JavaWriter
import com.xk.wormhole.gradle.WormholeConstants
import com.xk.wormhole.gradle.internal.ClassFieldImpl
import com.xk.wormhole.gradle.scope.WormholeVariantScope
import com.xk.wormhole.gradle.task.TaskManager

import javax.lang.model.element.Modifier

class GenerateWormholeConfigTask extends SysTask<GenerateBuildConfig> {
    GenerateWormholeConfigTask(TaskManager manager, ApkVariant variant, WormholeVariantScope wormholeScope) {
        super(manager, variant, wormholeScope)
    }

    @Override
    protected GenerateBuildConfig getTask() {
        // The hooked task is the variant's BuildConfig generator, and `afterExecute` reuses its
        // source output directory as the root for the generated class.
        return variant.generateBuildConfig
    }

    @Override
    void config() {
        // Every build writes its own hash, so the BuildConfig task must never be up to date.
        task.outputs.upToDateWhen { false }
        super.config()
    }

    @Override
    void beforeExecute() {

    }

    @Override
    void afterExecute() {
        // This runs as a `doLast` action, so the BuildConfig task has already written its output
        // when the extra class is generated next to it.
        def generator = new WormholeConfigGenerator(
                task.getSourceOutputDir(),
                WormholeConstants.WORMHOLE_CORE_RUNTIME_PACKAGE_NAME
        )

        def buildHash = wormholeScope.getBuildHash()
        // The hash is wrapped in double quotes because JavaWriter emits the value verbatim as the
        // initializer; a hash of abc123 becomes `BUILD_HASH = "abc123"`.
        generator
                .addField('String', 'BUILD_HASH', '"' + buildHash + '"')
                .generate()

        def buildHashFile = wormholeScope.getStarkBuildHashFile()
        // `createNewFile` does nothing if the file already exists, and Groovy's `write` replaces
        // any old content, so the file ends up holding only the current hash.
        buildHashFile.createNewFile()
        buildHashFile.write(buildHash)
    }


    class WormholeConfigGenerator {
        public static final String WORMHOLE_CONFIG_CLASS_NAME = "WormholeConfig"
        public static final String WORMHOLE_CONFIG_NAME = WORMHOLE_CONFIG_CLASS_NAME + ".java"


        /**
         * Every emitted field gets these modifiers, so each one becomes a compile-time constant of
         * the generated class.
         */
        private static final Set<Modifier> PUBLIC_STATIC_FINAL =
                EnumSet.of(Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL)

        /**
         * These are the modifiers of the generated class itself.
         */
        final Set<Modifier> PUBLIC_FINAL =
                EnumSet.of(Modifier.PUBLIC, Modifier.FINAL)

        private final File mGenFolder
        private final String mWormholeConfigPackageName

        /**
         * Fields from `addField` are kept apart from `mItems` so that they are always written
         * before any items.
         */
        private final List<ClassField> mFields = Lists.newArrayList()
        private final List<Object> mItems = Lists.newArrayList()

        WormholeConfigGenerator(File genFolder, String wormholeConfigPackageName) {
            mGenFolder = Preconditions.checkNotNull(genFolder)
            mWormholeConfigPackageName = Preconditions.checkNotNull(wormholeConfigPackageName)
        }

        WormholeConfigGenerator addField(String type, String name, String value) {
            mFields.add(new ClassFieldImpl(type, name, value))
            return this
        }

        /**
         * Add items to the generated file.
         *
         *
         * {@link ClassField} instances are emitted as fields, strings are
         * emitted as comments and any other objects are ignored.
         */
        WormholeConfigGenerator addItems(Collection<Object> items) {
            if (items != null) {
                mItems.addAll(items)
            }
            return this
        }

        File getFolderPath() {
            // Dots in the package name become directory separators; for example, package a.b.c
            // under gen resolves to gen/a/b/c.
            return new File(mGenFolder, mWormholeConfigPackageName.replace('.', File.separator))
        }

        /** Returns the config file written by {@link #generate()}. */
        File getStarkConfigFile() {
            File folder = getFolderPath()
            return new File(folder, WORMHOLE_CONFIG_NAME)
        }

        /** Generates the file */
        void generate() throws IOException {
            File pkgFolder = getFolderPath()
            // `mkdirs` is only tried when the folder is missing. A false result means creation
            // failed and the build stops.
            if (!pkgFolder.isDirectory()) {
                if (!pkgFolder.mkdirs()) {
                    throw new RuntimeException("Failed to create " + pkgFolder.getAbsolutePath())
                }
            }

            File wormholeConfigJava = new File(pkgFolder, WORMHOLE_CONFIG_NAME)
            // Closer closes the writer, the stream writer and the file stream in reverse order of
            // registration. `rethrow` in the catch block lets the original exception win over any
            // failure while closing.
            Closer closer = Closer.create()
            try {
                FileOutputStream fos = closer.register(new FileOutputStream(wormholeConfigJava))
                OutputStreamWriter out = closer.register(new OutputStreamWriter(fos, Charsets.UTF_8))
                JavaWriter writer = closer.register(new JavaWriter(out))
                writer
                        .emitJavadoc("Automatically generated file. DO NOT MODIFY")
                        .emitPackage(mWormholeConfigPackageName)
                        .beginType(WORMHOLE_CONFIG_CLASS_NAME, "class", PUBLIC_FINAL)

                for (ClassField field : mFields) {
                    emitClassField(writer, field)
                }

                for (Object item : mItems) {
                    if (item instanceof ClassField) {
                        emitClassField(writer, item)
                    } else if (item instanceof String) {
                        writer.emitSingleLineComment(item)
                    }
                }

                writer.endType()
            } catch (Throwable e) {
                throw closer.rethrow(e)
            } finally {
                closer.close()
            }
        }

        private static void emitClassField(JavaWriter writer, ClassField field) throws IOException {
            String documentation = field.getDocumentation()
            // An empty documentation string produces no Javadoc block; the documentation is
            // assumed to be non-null.
            if (!documentation.isEmpty()) {
                writer.emitJavadoc(documentation)
            }

            for (String annotation : field.getAnnotations()) {
                writer.emitAnnotation(annotation)
            }

            // The value string is written as-is as the initializer, so it must already be valid
            // Java source for the given type.
            writer.emitField(
                    field.getType(),
                    field.getName(),
                    PUBLIC_STATIC_FINAL,
                    field.getValue())
        }
    }

}
