#!/usr/bin/env bash
# Unpacks the AARs into the class path, jetifies the support-library ones, and has Debian's aapt
# make R for the app and every library package, plus the resource package Robolectric reads.
set -euo pipefail
T=target; mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S=(-S src/main/res); P=()
[ -s $T/jetifier.cp ] || mvn -q -f scripts/jetifier/pom.xml dependency:build-classpath -Dmdep.outputFile=$PWD/$T/jetifier.cp
J=()
for f in $T/aar/core-0.9.6.0.aar $T/aar/library-1.4.2.aar $T/aar/materialdatetimepicker-*.aar $T/aar/parse-android-*.aar \
         $T/aar/android-iconify-*.aar $T/aar/library-1.6.2.aar $T/aar/materialish-progress-*.aar $T/aar/rxandroidble-1.4.3.aar; do
  [ -f "$f" ] && J+=("$f" "$f.j")
done
if [ ${#J[@]} -gt 0 ]; then
  java -cp "$(cat $T/jetifier.cp)" scripts/Jetify.java "${J[@]}"
  for ((i = 0; i < ${#J[@]}; i += 2)); do [ -f "${J[i+1]}" ] && mv "${J[i+1]}" "${J[i]}"; done
fi
for f in $T/aar/*.aar; do n=$(basename $f .aar); rm -rf $T/aar/$n; mkdir -p $T/aar/$n; (cd $T/aar/$n && unzip -qo ../$n.aar); done
for d in $T/aar/*/; do
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "../../$d/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd $T/classes && unzip -qo "../../$j" -x 'META-INF/*' 2>/dev/null || true); done
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -d "$d/res" ] && S+=(-S "$d/res") && P+=("$pkg")
  [ -d "$d/assets" ] && mkdir -p $T/assets && cp -r "$d/assets/." $T/assets/
done
# AARs only the tests bring (androidx.test monitor): their classes go to the test class path
for f in $T/aar-test/*.aar; do
  [ -f "$T/aar/$(basename $f)" ] || unzip -p "$f" classes.jar > $T/test-aar.jar && (cd $T/test-classes && unzip -qo ../test-aar.jar -x 'META-INF/*' 2>/dev/null || true)
done
for v in $T/aar/*/res/values*/*.xml; do
  # aapt1 and framework-res API 29: drop the API 31 attr android:lStar, write <id> tags as items
  sed -i -e '/android:lStar/d' -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$v"
done
# this layout needs the design library, and no class of the date picker inflates it
rm -f $T/aar/materialdatetimepicker-*/res/layout/mdtp_date_time_picker_dialog.xml
extra=$(IFS=:; echo "${P[*]}")
echo "aapt: generating R for com.lorravan.smartdiaper and $extra"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$extra" $([ -d $T/assets ] && echo "-A $T/assets") -F $T/resources.ap_
# androidx.core reads the index of the dropped android:lStar: it gets that of the library's own lStar
sed -i 's|^\( *public static final int ColorStateListItem_\)lStar\( = [0-9]*;\)$|&\n\1android_lStar\2|' \
  $(grep -rl 'ColorStateListItem_lStar =' $T/generated-sources/r)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lorravan.smartdiaper
P
