#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs and puts their classes on the class path, zips the asset archives from
# src/main/archives, runs Debian's aapt to make R and the resources apk, and writes
# Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-aar-classes" "$T/test-classes/com/android/tools" "$T/assets" "$T/generated-sources/r"

res_args=()
for file in "$T"/aars/*.aar; do
    aar=${file%.aar}/
    rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
    case "$(basename "$aar")" in
        androidx*|espresso*|monitor*) dest="$T/test-aar-classes" ;;
        *) dest="$T/classes" ;;
    esac
    for jar in "$aar"*.jar "$aar"libs/*.jar; do
        (cd "$dest" && jar xf "$jar")
    done
    if [ -n "$(ls -A "$aar"res 2>/dev/null)" ]; then res_args+=(-S "$aar"res); fi
done
rm -rf "$T/classes/META-INF"

for dir in src/main/archives/*/; do
    name=$(basename "$dir")
    rm -f "$T/assets/$name.zip"
    (cd "$dir" && jar cfM "$T/assets/$name.zip" .)
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" -A "$T/assets" -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coreui:android.support.coreutils:android.support.fragment:android.support.mediacompat:android.support.graphics.drawable:android.support.graphics.drawable.animated:android.support.v4

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=it.zenleza.aslmilano1
PROPS
