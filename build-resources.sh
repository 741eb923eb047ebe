#!/bin/sh
# Puts the AARs that Maven copied to target/aar on the class path (target/classes) and compiles the
# app's and the libraries' resources with Debian's aapt into R classes and the resource apk that
# Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/generated-sources/r
RES=""
PACKAGES=""
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    if [ -s "$d/R.txt" ]; then
        PACKAGES="$PACKAGES:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    fi
    if [ -d "$d/res" ]; then
        # aapt v1 knows neither <id name=".."/> nor the API 31 attr android:lStar; values-v31 only
        # overrides styles that values/ already has.
        rm -rf "$d/res/values-v31"
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' {} +
        RES="$RES -S $d/res"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "${PACKAGES#:}" -F $T/resources.apk
