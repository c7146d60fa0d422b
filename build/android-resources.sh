#!/bin/sh
# Makes R.java, BuildConfig.java and target/resources.ap_ with Debian's aapt, and puts the
# classes of the AAR libraries (copied to target/aar by the dependency plugin) on the class path.
set -e
FRAMEWORK="$1"
GEN=target/generated-sources/r
mkdir -p "$GEN/ru/ps/voidmoon" target/classes target/generated-res
# the bundled language database, made from its SQL source
[ ! -f build/database.sh ] || sh build/database.sh target/generated-res
aapt package -f -m --auto-add-overlay -J "$GEN" -M src/main/AndroidManifest.xml -S src/main/res -S target/generated-res \
    -A src/main/assets -I "$FRAMEWORK" -F target/resources.ap_ --custom-package ru.ps.voidmoon
cat > "$GEN/ru/ps/voidmoon/BuildConfig.java" <<JAVA
package ru.ps.voidmoon;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.ps.vm";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
JAVA
for aar in target/aar/*.aar; do
    jar="${aar%.aar}.jar"
    if [ ! -f "$jar" ]; then
        tmp=$(mktemp -d)
        (cd "$tmp" && jar xf "$OLDPWD/$aar" classes.jar)
        mv "$tmp/classes.jar" "$jar.part" && mv "$jar.part" "$jar"
        rm -rf "$tmp"
        case "$jar" in */monitor.jar) ;; *) (cd target/classes && jar xf "../aar/$(basename "$jar")" && rm -rf META-INF) ;; esac
    fi
done
