#!/bin/bash
# Unpacks the AARs' classes into target/classes and compiles the app's and appcompat's res
# with Debian's aapt into R (target/generated-sources/r) and target/app.ap_ (read by Robolectric).
set -e
shopt -s nullglob
cd "$(dirname "$0")"
mkdir -p target/classes target/generated-sources/r
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        unzip -q -o "$jar" -d target/classes
    done
done
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
    -M src/main/AndroidManifest.xml -S src/main/res -S target/aar/appcompat-v7-23.0.1/res \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/app.ap_
