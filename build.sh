#!/bin/bash
# Run by Maven: fetches Capacitor's AARs (POMs unfit for Maven: no transitives), unpacks them, links with aapt.
set -e
T=target; D=$T/deps; CAP=node_modules/@capacitor/android/capacitor/src/main; X=androidx
rm -rf $D $T/assets && mkdir -p $D $T/r $T/assets $T/classes/com/android/tools
E='<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
for d in $X.{activity:activity:1.11.0,appcompat:appcompat{,-resources}:1.7.1,arch.core:core-runtime:2.2.0} \
  $X.{coordinatorlayout:coordinatorlayout:1.3.0,fragment:fragment:1.8.9,webkit:webkit:1.14.0,core:core{,-ktx}:1.17.0} \
  $X.{cursoradapter:cursoradapter,customview:customview,drawerlayout:drawerlayout,interpolator:interpolator}:1.0.0 \
  $X.{loader:loader,viewpager:viewpager}:1.0.0 $X.core:core-{splashscreen:1.0.1,viewtree:1.0.0} \
  $X.emoji2:emoji2{,-views-helper}:1.3.0 $X.lifecycle:lifecycle-{livedata{,-core},process,runtime,viewmodel{,-savedstate}}:2.6.2 \
  $X.{annotation:annotation-experimental:1.4.1,profileinstaller:profileinstaller:1.4.0,savedstate:savedstate:1.2.1} \
  $X.{startup:startup-runtime:1.1.1,test:monitor:1.8.0,tracing:tracing:1.2.0,vectordrawable:vectordrawable{,-animated}:1.1.0} \
  $X.versionedparcelable:versionedparcelable:1.1.1 org.apache.cordova:framework:14.0.1 \
  $X.{annotation:annotation-jvm:1.8.1,arch.core:core-common:2.2.0,collection:collection-jvm:1.4.2}:jar \
  $X.{concurrent:concurrent-futures:1.1.0,lifecycle:lifecycle-common:2.6.2}:jar com.google.guava:listenablefuture:1.0:jar \
  org.jetbrains.{kotlin:kotlin-stdlib:2.0.21,kotlinx:kotlinx-coroutines-{android:1.6.4,core-jvm:1.8.1}}:jar org.jspecify:jspecify:1.0.0:jar; do
  IFS=: read -r g a v t <<< "$d"
  echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type>$E</dependency>"
done; echo '</dependencies></project>'; } > $T/deps.xml
mvn -q -f $T/deps.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=$PWD/$D
RES=(-S src/main/res -S $CAP/res); PKGS=
for f in $D/*.jar; do unzip -qo $f -d $T/classes; done
for f in $D/*.aar; do
  u=${f%.aar}; unzip -qo $f -d $u; unzip -qo $u/classes.jar -d $T/classes
  PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $u/AndroidManifest.xml)
  [ -d $u/res ] && RES+=(-S $u/res)
done
# Mends for aapt1 (API 29): no API 31 attributes, no <id> shorthand.
rm -rf $T/classes/META-INF $D/core-splashscreen-*/res/values-v31
find $D -path '*/res/*' -name '*.xml' -exec sed -i '/android:lStar/d; s/<id name=/<item type="id" name=/g' {} +
cp -r src/main/assets/. $CAP/assets/. $T/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${RES[@]}" -A $T/assets -F $T/resources.ap_ -J $T/r --custom-package com.getcapacitor.android --extra-packages ${PKGS#:}
echo 'android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=target/resources.ap_
android_custom_package=org.zalrarel.learn' > $T/classes/com/android/tools/test_config.properties
