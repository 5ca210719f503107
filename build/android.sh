#!/usr/bin/env bash
# The Android part of the build, run by Maven (exec-maven-plugin) in generate-sources:
# library classes from the unpacked aars, R.java and the resource apk from aapt, the
# test_config.properties Robolectric reads, and the native library jnibitmap.
# Argument: the JDK's java.home (for the JNI headers).
set -euo pipefail
cd "$(dirname "$0")/.."
java_home=$1
target=target
framework=/usr/share/android-framework-res/framework-res.apk

# Each aar is unpacked beside itself; its classes.jar (and bundled jars) join the app's
# classes, and the test aars' classes join the test classpath.
unpack() {
    local aar=$1 dir=${1%.aar}
    [ "$dir" -nt "$aar" ] && return
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
}
# A jar with nothing but META-INF leaves unzip nothing to do (status 11).
extract() {
    unzip -qqo "$1" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? -eq 11 ]
}
mkdir -p "$target/classes" "$target/test-classpath"
for aar in "$target"/aars/*.aar; do
    unpack "$aar"
    for jar in "${aar%.aar}"/classes.jar "${aar%.aar}"/libs/*.jar; do
        [ -f "$jar" ] && extract "$jar" "$target/classes"
    done
done
for aar in "$target"/test-aars/*.aar; do
    unpack "$aar"
    extract "${aar%.aar}/classes.jar" "$target/test-classpath"
done

# aapt: the app's res first (it wins), then every library's res; R for the app and for each
# library package that has resources.
res_args=(-S src/main/res)
packages=()
for dir in "$target"/aars/*/; do
    dir=${dir%/}
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p "$target/generated-sources/r"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

config="$target/test-classpath/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.telnevio.coloring
EOF

# The native library that Coloring loads, on java.library.path for the tests and the start.
mkdir -p "$target/jni"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/jni/libjnibitmap.so" src/main/jni/*.c
