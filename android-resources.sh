#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks each AAR that it copied to target/aar, puts
# their classes on the class path (target/classes), and makes with aapt the R classes of the app
# and of each library, and the resource file that Robolectric loads (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
t=$root/target
rm -rf "$t/aar-x" "$t/android"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/android/r"
libs=()
packages=()
for aar in "$t"/aar/*.aar; do
    dir=$t/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$t/classes" -x 'META-INF/*'; fi
    done
    if [ -d "$dir/res" ]; then libs+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${libs[@]}" \
    -A src/main/assets \
    --extra-packages "$extra" \
    -J "$t/android/r" \
    -F "$t/android/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$t/android/resources.ap_
android_custom_package=de.selviria.usbcam
EOF
