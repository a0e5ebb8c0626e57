#!/bin/bash
# Makes R (for com.quatetor.mobile and com.torsavel.mobile) and the resource table from src/main/res and every AAR's res/.
set -e
t=target; mkdir -p $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
S=(); P=(com.torsavel.mobile)
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename $f .aar); mkdir -p $d; unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*'
  [ -d $d/res ] && S+=(-S $d/res) && P+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ --extra-packages $(IFS=:; echo "${P[*]}")
cat > $t/test-classes/com/android/tools/test_config.properties <<EOP
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.quatetor.mobile
EOP
