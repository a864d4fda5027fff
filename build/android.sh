#!/usr/bin/env bash
# Android side of the build, run by Maven (pom.xml):
#   main: unpack the main AARs, put their classes into target/classes, run aapt for R and the
#         resource table target/resources.ap_
#   test: put the test-only AARs' classes into target/test-classes, tell Robolectric where the
#         resource table is, make the stand-in server's TLS certificate
set -e
cd "$(dirname "$0")/.."
T=target
unpack() { # aar folder, classes folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    d=$T/aar/$name
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      # aapt v1 does not take <id name="x"/>
      [ -f "$d/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
    fi
    mkdir -p "$2"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$2"; done
  done
  return 0
}
if [ "$1" = main ]; then
  unpack $T/aars/main $T/classes
  res=() pkgs=com.alvilix.common
  # apklibs (sources and resources): their sources join the build (pom.xml), with the
  # support-library names they use moved to androidx and FloatMath (gone from Android) to Math
  for lib in $T/aars/apklib/*.apklib; do
    [ -e "$lib" ] || continue
    d=$T/apklib/$(basename "$lib" .apklib)
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$lib" -d "$d"
      mkdir -p $T/apklib-src && cp -r "$d"/src/* $T/apklib-src/
    fi
    res+=(-S "$d/res")
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  done
  if [ -d $T/apklib-src ]; then
    find $T/apklib-src -name '*.java' -exec sed -i -e 's/android\.support\.v4\.view\.\(ViewPager\|PagerAdapter\)/androidx.viewpager.widget.\1/' \
      -e 's/android\.support\.v4\.view\./androidx.core.view./' -e '/import android.util.FloatMath;/d' -e 's/FloatMath\./(float) Math./g' -e 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' {} +
  fi
  for d in $T/aar/*/; do
    n=$(basename "$d")
    [ -f "$T/aars/main/$n.aar" ] || continue
    [ -d "$d/res" ] && res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs=$pkgs:$p
  done
  mkdir -p $T/generated-sources/aapt
  aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/aapt -F $T/resources.ap_
else
  mkdir -p $T/aars/test-only
  for a in $T/aars/test/*.aar; do [ -e "$a" ] && [ ! -f "$T/aars/main/$(basename "$a")" ] && cp "$a" $T/aars/test-only/; done
  unpack $T/aars/test-only $T/test-classes
  mkdir -p $T/test-classes/com/android/tools
  echo "android_resource_apk=$(pwd)/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
  if [ ! -f $T/stub-server.p12 ]; then
    names=$(grep -v '^#' stubs/hosts | awk '{for(i=2;i<=NF;i++) printf "dns:%s,", $i}')
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
      -ext "san=${names}dns:localhost,ip:127.0.0.1" -keystore $T/stub-server.p12 -storetype PKCS12 \
      -storepass changeit -keypass changeit >/dev/null 2>&1
  fi
fi
