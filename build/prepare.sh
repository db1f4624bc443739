#!/usr/bin/env bash
# Build step run by Maven (generate-sources): copies src/main/java less the files that
# not-built.txt names into target/built-src, and makes R and the resource APK with Debian's aapt.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target="$root/target"
built="$target/built-src"
# Classes of an earlier build go too, so that a file taken back out of the build can't linger,
# and javac's record of what it made (it would delete a class kotlinc now makes under that name).
rm -rf "$built" "$target/generated-sources/r" "$target/classes" "$target/test-classes" "$target/maven-status"
mkdir -p "$built" "$target/generated-sources/r" "$target/generated-resources"

# not-built.txt: one path (relative to src/main/java) a line; '#' starts a reason or a comment.
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$root/not-built.txt" | { grep -v '^$' || true; } | sort -u > "$target/not-built.list"
(cd "$root/src/main/java" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) > "$target/all-sources.list"
comm -23 "$target/all-sources.list" "$target/not-built.list" > "$target/built.list"
(cd "$root/src/main/java" && tar -cf - -T "$target/built.list") | (cd "$built" && tar -xf -)

framework=/usr/share/android-framework-res/framework-res.apk
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" -A "$root/src/main/assets" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# Robolectric reads the manifest and the linked resources from this file on the class path.
mkdir -p "$target/generated-resources/com/android/tools"
cat > "$target/generated-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=app.spirit.messenger.staging
PROPS

# The local stand-in for the native crypto library, found by the tests and the start through
# jna.library.path.
mkdir -p "$target/native"
bash "$root/stubs/relay-crypto/build.sh" "$target/native"
gcc -shared -fPIC "$root/stubs/sqlcipher/native/sqlcipher.c" -o "$target/native/libsqlcipher.so"
