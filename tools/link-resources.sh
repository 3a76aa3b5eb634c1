#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aar (classes into target/classes, resources
# for aapt), unpacks the numberpicker apklib's sources, and links the app's resources with Debian's
# aapt into target/mihome.ap_ and the R classes under target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r" "$t/generated-sources/apklib"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/generated-sources/r" "$t/generated-sources/apklib" "$t/test-aar-classes"
res_args=()
packages=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar-unpacked/$name"
    mkdir -p "$dir"
    unzip -qqo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # The support library's res repeats androidx core's in other formats: its R is made from androidx's.
        [[ $name == support-compat-* ]] || res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
    fi
done
for apklib in "$t"/aar/*.apklib; do
    dir="$t/aar-unpacked/$(basename "$apklib" .apklib)"
    mkdir -p "$dir"
    unzip -qqo "$apklib" -d "$dir"
    cp -r "$dir"/src/* "$t/generated-sources/apklib/"
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
done
for aar in "$t"/test-aar/*.aar; do
    dir="$t/aar-unpacked/test-$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qqo "$aar" -d "$dir"
    unzip -qqo "$dir/classes.jar" -d "$t/test-aar-classes" -x 'META-INF/*'
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/mihome.ap_"
# The manifest's <permission> makes aapt write Manifest.java too; the app's own copy is the one built.
rm -f "$t/generated-sources/r/gallatro/mihome/Manifest.java"
