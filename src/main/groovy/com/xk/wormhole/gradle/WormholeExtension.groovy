/*
 * Empty class registered as the project's 'Wormhole' extension; it holds no settings.
 */
package com.xk.wormhole.gradle

class WormholeExtension {
}
