/*
 * Plugin log; WormholePlugin sets the project's logger before the first call.
 */
package com.xk.wormhole.gradle.util

import org.gradle.api.logging.Logger

class Plog {

    static Logger logger

    /** Logs at quiet level, so the message shows in every build's output. */
    static void q(String message) {
        logger.quiet(message)
    }
}
