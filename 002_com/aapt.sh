#!/usr/bin/env bash
# Builds the resource APK and every R class with Debian's aapt, linked against framework-res.apk,
# and writes the Robolectric test config that points at them.
# $1: the folder of unzipped AARs; $2: the build folder.
set -eu
cd "$(dirname "$0")"
out=$2
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
args=() pkgs=com.teltario.commonres:com.teltario.commonresx
for d in "$1"/*/; do
  [ -d "$d/res" ] || continue
  args+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
# The theme pack stand-in's module (stubs/src/main/themepack), read from the class path.
aapt package -f -M ../stubs/src/main/themepack/AndroidManifest.xml -S ../stubs/src/main/themepack/res \
  -I /usr/share/android-framework-res/framework-res.apk --rename-manifest-package com.teltario.themepack.incallui \
  -F "$out/test-classes/themepack-module.apk"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.teltario.asusincallui
PROPS
