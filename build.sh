#!/bin/sh
# Run by Maven at generate-sources: fetches the AARs and jars from the Maven registry, unpacks them
# onto the class paths, makes R and the resource APK with aapt, and tells Robolectric where they are.
set -e
t=$PWD/target; mkdir -p $t/deps $t/testdeps $t/gen $t/test-classes/com/android/tools
cd $t; S=; P=
fetch() { # group version type artifact...
  g=$1 v=$2 x=$3; shift 3
  for a; do
    f=$o/$a-$v.$x
    [ -s $f ] || curl -sfLo $f https://repo.maven.apache.org/maven2/$(echo $g | tr . /)/$a/$v/$a-$v.$x
  done
}
o=deps C=1.7.6 L=2.8.7
fetch androidx.activity 1.9.3 aar activity activity-compose
fetch androidx.arch.core 2.2.0 aar core-runtime
fetch androidx.arch.core 2.2.0 jar core-common
fetch androidx.collection 1.4.4 jar collection-jvm
fetch androidx.compose.animation $C aar animation-android animation-core-android
fetch androidx.compose.foundation $C aar foundation-android foundation-layout-android
fetch androidx.compose.material $C aar material-icons-core-android
fetch androidx.compose.material 1.7.0 aar material-ripple-android
fetch androidx.compose.material3 1.3.1 aar material3-android
fetch androidx.compose.runtime $C aar runtime-android runtime-saveable-android
fetch androidx.compose.ui $C aar ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android
fetch androidx.core 1.13.1 aar core
fetch androidx.customview 1.0.0 aar customview-poolingcontainer
fetch androidx.emoji2 1.3.0 aar emoji2
fetch androidx.lifecycle $L jar lifecycle-common-jvm
fetch androidx.lifecycle $L aar lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-viewmodel-android lifecycle-viewmodel-savedstate
fetch androidx.savedstate 1.2.1 aar savedstate
fetch dev.rikka.shizuku 13.1.5 aar aidl api provider
o=testdeps; fetch androidx.test 1.8.0 aar monitor
for f in deps/*.jar; do unzip -qo $f -d classes; done
unzip -qo testdeps/*.aar classes.jar -d testdeps && unzip -qo testdeps/classes.jar -d test-classes
for f in deps/*.aar; do
  d=aar/$(basename $f .aar); mkdir -p $d; unzip -qo $f -d $d; unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] && S="$S -S $d/res" && find $d/res -name '*.xml' -path '*values*' | xargs sed -i \
    -e 's/<id name=/<item type="id" name=/' -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/'
  [ -s $d/R.txt ] && P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $S \
  -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages ${P#:} -F app.apk
javac -nowarn -d classes $(find gen -name '*.java')
printf 'android_merged_manifest=%s/../src/main/AndroidManifest.xml\nandroid_resource_apk=%s/app.apk\n' $t $t \
  > test-classes/com/android/tools/test_config.properties
