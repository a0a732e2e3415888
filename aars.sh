#!/usr/bin/env bash
# Run by Maven before compiling: unpacks each library .aar (Maven leaves them unread), runs Debian's aapt
# over the app's res and theirs to make their R classes, and points Robolectric at the resources it made.
set -euo pipefail
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/r $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# aapt 1 reads no <id name=".."/> and knows no API 31 attribute such as android:lStar.
sed -i 's/<id name=/<item type="id" name=/g; /android:lStar/d' $t/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/r -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.garleren\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
