#!/usr/bin/env bash
# Android build step, run by Maven at generate-sources (pom.xml):
# unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes; Robolectric's androidx.test AARs into target/test-classes), and compiles
# src/main/res with theirs through Debian's aapt into target/resources.ap_ and R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/classes/com/android/tools"

res_args=() packages=() seen=""
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -q -o "$aar" -d "$dir"
    mkdir -p "$dir/classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dir/classes"
    done
    case "$name" in androidx.test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    cp -r "$dir/classes/." "$out/"

    # a library whose classes use its own R gets one generated for its package
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if grep -rqa "${package//.//}/R\\$" "$dir/classes" 2>/dev/null; then
        packages+=("$package")
    fi
    # identical res trees (support-compat and androidx.core, ...) go to aapt once
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        sum=$(cd "$dir/res" && find . -type f -exec md5sum {} + | sort | md5sum | cut -c1-32)
        case " $seen " in *" $sum "*) ;; *) seen="$seen $sum"; res_args+=(-S "$dir/res") ;; esac
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" \
    --min-sdk-version 19 --target-sdk-version 28 \
    --extra-packages "$extra" \
    -J "$T/generated-sources/r" \
    -F "$T/resources.ap_"

# Robolectric finds the app's manifest and resources through this class-path file
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.velvitra
PROPS
