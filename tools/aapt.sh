#!/bin/bash
# Run by Maven (antrun) in target/ with the project folder and framework-res.apk as arguments:
# unpacks the support library's AARs onto the class paths, builds R and the resource APK with
# aapt, and writes the file that tells Robolectric where they are.
set -e
base=$1
mkdir -p classes test-classes/com/android/tools generated-sources/r
res=(); pkgs=()
for aar in aars/*.aar; do
  d=aar/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  case $aar in *androidx.test*) out=test-classes;; *) out=classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'; done
  if [ $out = classes ] && [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$2" -S "$base/src/main/res" \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=%s\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" "$base/src/main/assets" \
  com.zenvavio.workspace.keypad.lockscreen > test-classes/com/android/tools/test_config.properties
