/*
 * Unchecked exception; each constructor just passes its argument, if any, to RuntimeException.
 */
package com.xk.wormhole.gradle.exception

class WormholeException extends RuntimeException {

    WormholeException() {
        super()
    }

    WormholeException(Throwable e) {
        super(e)
    }

    WormholeException(String message) {
        super(message)
    }
}
