/*
 * A field of a generated class: type, name and initializer, with no documentation and no
 * annotations.
 */
package com.xk.wormhole.gradle.internal

import com.android.builder.model.ClassField

class ClassFieldImpl implements ClassField {

    final String type
    final String name
    final String value

    ClassFieldImpl(String type, String name, String value) {
        this.type = type
        this.name = name
        this.value = value
    }

    @Override
    String getDocumentation() {
        return ''
    }

    @Override
    Set<String> getAnnotations() {
        return Collections.emptySet()
    }
}
