#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs onto the class paths, compiles the resources with
# Debian's aapt into target/resources.ap_ and the R classes, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
T=target
rm -rf $T/aar-res $T/generated-sources/r $T/android-extra
mkdir -p $T/aar-res $T/generated-sources/r $T/classes $T/test-classes $T/android-extra/res/values

unpack() { # aar dir, class output dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); work=$T/aar-res/$name
    mkdir -p "$work" && unzip -qo "$aar" -d "$work"
    [ -f "$work/classes.jar" ] && unzip -qo "$work/classes.jar" -d "$2"
    for jar in "$work"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$2"; done
    if [ -s "$work/R.txt" ] && [ -d "$work/res" ]; then
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1 >> $T/aar-res/packages
      find "$work/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      echo "-S $work/res" >> $T/aar-res/resdirs
    fi
  done
}
: > $T/aar-res/packages; : > $T/aar-res/resdirs
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-classes
rm -rf $T/classes/module-info.class $T/classes/META-INF/versions $T/classes/META-INF/*.SF $T/classes/META-INF/*.RSA

# Framework resources newer than the API 29 framework-res.apk, declared with their real ids.
KNOWN=$(aapt dump resources $FRAMEWORK | grep -oE 'android:color/system_[a-z0-9_]+' | sed 's#.*/##' | sort -u)
ALL=$(ls ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/*.jar | head -1)
{
  echo '<resources>'
  javap -cp "$ALL" -constants 'android.R$attr' | sed -n 's/.* int lStar = \([0-9]*\);/\1/p' |
    while read -r id; do printf '<public type="attr" name="lStar" id="0x%08x"/><attr name="lStar" format="float"/>\n' "$id"; done
  javap -cp "$ALL" -constants 'android.R$color' | sed -n 's/.* int \(system_[a-z0-9_]*\) = \([0-9]*\);/\1 \2/p' |
    while read -r name id; do grep -qx "$name" <<<"$KNOWN" || printf '<public type="color" name="%s" id="0x%08x"/><color name="%s">#ff000000</color>\n' "$name" "$id" "$name"; done
  echo '</resources>'
} > $T/android-extra/res/values/values.xml
printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > $T/android-extra/AndroidManifest.xml
aapt package -f -x -M $T/android-extra/AndroidManifest.xml -S $T/android-extra/res -I $FRAMEWORK -F $T/android-extra/extra.apk

PACKAGES=$(sort -u $T/aar-res/packages | paste -sd: -)
# shellcheck disable=SC2046
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK -I $T/android-extra/extra.apk \
  -S src/main/res $(cat $T/aar-res/resdirs) -A src/main/assets -J $T/generated-sources/r \
  --extra-packages "$PACKAGES" -F $T/resources.ap_ 2> >(grep -v "ResourceType W" >&2)
# The first commit's R.java is the app's R.
rm -f $T/generated-sources/r/com/telbedex/R.java

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.telbedex
CONF
