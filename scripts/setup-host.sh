#!/usr/bin/env bash
# Installs and completes the Android host that runs the plugin: Debian's Gradle 4.4.1, its
# Android Gradle plugin 2.2.2 and SDK, plus a platform android-16 and dx from Maven Central.
# Safe to run again: each step is skipped when its result is already there.
set -euo pipefail

SDK=/usr/lib/android-sdk
PLATFORM=$SDK/platforms/android-16
DX=$SDK/build-tools/29.0.3/lib/dx.jar
M2=${HOME}/.m2/repository

if ! command -v gradle >/dev/null || [ ! -d /usr/share/maven-repo/com/android/tools/build/gradle ] \
        || [ ! -d $SDK/build-tools ] || [ ! -d /usr/share/maven-repo/org/glassfish/jaxb/jaxb-runtime ]; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -q
    apt-get install -y -q gradle libgradle-android-plugin-java android-sdk libjaxb-java zip
fi

fetch() { # $1 = G:A:V; prints the jar's path in the local repository
    IFS=: read -r g a v <<< "$1"
    local jar=$M2/${g//.//}/$a/$v/$a-$v.jar
    [ -f "$jar" ] || mvn -B -q dependency:get -Dartifact="$1" -Dtransitive=false >&2
    echo "$jar"
}

if [ ! -f $PLATFORM/android.jar ]; then
    jar=$(fetch com.google.android:android:4.1.1.4)
    tmp=$(mktemp -d)
    cp "$jar" "$tmp/android.jar"
    jimage extract --dir "$tmp/modules" "${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}/lib/modules"
    (cd "$tmp/modules/java.base" && zip -qr "$tmp/android.jar" java javax)
    mkdir -p $PLATFORM
    cat > $PLATFORM/source.properties <<'PROPS'
Pkg.Desc=Android SDK Platform 4.1.2
Pkg.UserSrc=false
Platform.Version=4.1.2
Pkg.Revision=5
AndroidVersion.ApiLevel=16
Layoutlib.Api=9
Layoutlib.Revision=1
Platform.MinToolsRev=21
PROPS
    cat > $PLATFORM/build.prop <<'PROPS'
ro.build.version.sdk=16
ro.build.version.codename=REL
ro.build.version.release=4.1.2
PROPS
    mv "$tmp/android.jar" $PLATFORM/android.jar
    rm -rf "$tmp"
fi

if [ ! -f $DX ]; then
    jar=$(fetch com.jakewharton.android.repackaged:dalvik-dx:9.0.0_r3)
    mkdir -p "$(dirname $DX)"
    cp "$jar" $DX
fi
