#!/usr/bin/env bash
# Run by `mvn` before compiling: unpacks the Android libraries (AARs) so their classes reach the class path
# (test-only ones into target/test-classes), then links the app's and the libraries' resources with Debian's
# aapt into target/resources.apk and compiles the libraries' R classes. The app keeps its own R.java.
set -euo pipefail
t=target
if [ ! -f $t/aar/unpacked ]; then
  mkdir -p $t/aar/x $t/classes $t/test-classes
  for aar in $t/aar/all/*.aar; do
    n=$(basename "$aar" .aar); d=$t/aar/x/$n
    unzip -qo "$aar" -d "$d"
    out=$t/test-classes; [ -f "$t/aar/main/$n.aar" ] && out=$t/classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    # aapt v1 reads no <id name="x"/>
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
  done
  touch $t/aar/unpacked
fi
res=(); pkgs=()
for d in $t/aar/x/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf $t/gen && mkdir -p $t/gen $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $t/android-link.jar --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/gen -F $t/resources.apk
rm $t/gen/com/drataza/drive/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.drataza.drive\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
