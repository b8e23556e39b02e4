#!/usr/bin/env bash
# Unpacks the AARs: their classes go to the build's classes, their res/ is linked with ours by aapt.
set -euo pipefail
shopt -s nullglob
t=${1:-target}; mkdir -p $t/classes $t/generated-sources/r $t/aar-res; t=$(cd "$t" && pwd)
res=(-S src/main/res); pkgs=(applib)
for aar in $t/aars/*.aar; do
  n=$(basename "$aar" .aar); d=$t/aar-res/$n
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # aapt (v1) knows neither <id> tags nor the API 31 attribute android:lStar
    for v in "$d"/res/values*/*.xml; do sed -i -e '/name="android:lStar"/d' -e 's#<id name=#<item type="id" name=#g' "$v"; done
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  -F $t/resources.ap_ --extra-packages "$extra"
mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
