#!/usr/bin/env bash
# Puts the AARs that Maven copied into target/aars/{main,test} on the class paths, and makes the
# R classes and the resource apk with Debian's aapt (see README). Run by Maven in generate-sources.
set -eu
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r && mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for a in $T/aars/$scope/*.aar; do
    [ -e "$a" ] || continue
    [ $scope = test ] && [ -e $T/aars/main/$(basename "$a") ] && continue
    d=$T/aar/$(basename "$a" .aar); mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && { unzip -qo "$j" -d "$out" || [ $? -eq 11 ]; }
    done
    if [ $scope = main ] && [ -d "$d/res" ]; then
      # aapt with API 29's framework-res knows no android:lStar and no <id name=.../> shorthand.
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e '/name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g' \
        -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
      res+=(-S "$d/res")
      if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FW --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.example.atakasistans
P
