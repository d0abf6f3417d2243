/*
 * Content hashes for comparing files.
 */
package com.xk.wormhole.gradle.util.hash

import java.security.MessageDigest

class HashUtil {

    /** SHA-256 of the bytes as a lower-case hex string. */
    static String sha256(byte[] bytes) {
        return MessageDigest.getInstance('SHA-256').digest(bytes).encodeHex().toString()
    }
}
