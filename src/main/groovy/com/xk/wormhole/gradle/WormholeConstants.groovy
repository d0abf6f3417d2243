/*
 * Names shared by the plugin: task name prefixes, the directories and files of a variant's build
 * and backup, the keys of a patch's properties entry and the package of the generated config
 * class.
 */
package com.xk.wormhole.gradle

class WormholeConstants {

    // Task name prefixes; variant scopes turn them into e.g. wormholeBackupRelease
    static final String TASK_BACKUP = 'wormholeBackup'
    static final String TASK_GENERATE_PATCH = 'wormholePatch'
    static final String TASKS_GROUP = 'wormhole'

    // The app's switches file, and the properties entry of a patch
    static final String WORMHOLE_PROPERTIES_FILE = 'wormhole.properties'

    static final String WORMHOLE_DIR = 'wormhole'
    static final String WORMHOLE_BACKUP_DIR = 'backup'
    static final String WORMHOLE_MONITOR_DIR = 'monitor'
    static final String WORMHOLE_MONITOR_CLASS = 'monitor_class.txt'
    static final String WORMHOLE_BUILD_HASH_FILE = 'build_hash.txt'
    static final String WORMHOLE_PUBLIC_TXT_FILE = 'public.txt'
    static final String WORMHOLE_BUILD_APK_FILE = 'build.apk'
    static final String WORMHOLE_BUILD_MAPPING_FILE = 'mapping.txt'

    static final String KEY_WORMHOLE_PATCH_BUILD_HASH = 'buildHash'
    static final String KEY_WORMHOLE_PATCH_BUILD_TIME = 'buildTime'

    static final String WORMHOLE_CORE_RUNTIME_PACKAGE_NAME = 'com.xk.wormhole.core'
}
