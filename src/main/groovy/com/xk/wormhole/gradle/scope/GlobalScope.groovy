/*
 * Holds static mutable flags shared by all code in the class loader; they keep these defaults
 * until other code assigns them.
 */
package com.xk.wormhole.gradle.scope

class GlobalScope {

    static boolean isGeneratePatch = false
    static boolean autoBackup = false
    static boolean allWormhole = false
    static boolean releaseWormhole = true
    // 用于记录当前使用这是否开启了multiDex
    static boolean multiDexEnabled = false
}
