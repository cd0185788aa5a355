#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes where the class paths look, and compiles
# the app's and the AARs' resources with Debian's aapt into one resource APK, writing R for the app
# and for every library package. Called by the pom (generate-sources); args: project dir, build dir.
set -euo pipefail
project=$1
build=$2
framework=/usr/share/android-framework-res/framework-res.apk
aars=$build/aars
res=$build/aar-res
gen=$build/generated-sources/r

rm -rf "$aars" "$res" "$gen"
mkdir -p "$aars" "$res" "$gen" "$build/classes"
packages=()
res_args=()
for aar in "$build"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$aars/$name"
    [ -f "$aars/$name/classes.jar" ] && unzip -q -o "$aars/$name/classes.jar" -d "$build/classes"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aars/$name/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && [ -d "$aars/$name/res" ] && packages+=("$package")
    # The support libraries' attributes clash in format with androidx's: their R classes only.
    case "$package" in android.support.*) continue ;; esac
    if [ -d "$aars/$name/res" ] && [ -n "$(ls -A "$aars/$name/res")" ]; then
        cp -r "$aars/$name/res" "$res/$name"
        res_args+=(-S "$res/$name")
    fi
done

# aapt reads the API 29 framework: plain id items, and no android:lStar (API 31).
find "$res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/android:lStar/d' {} +

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$project/src/main/AndroidManifest.xml" \
    -S "$project/src/main/res" "${res_args[@]}" -I "$framework" \
    --extra-packages "$extra" -F "$build/resources.ap_"
# io.jalvato keeps its own R (its ids are pinned in res/values/public.xml).
rm -rf "$gen/io"

mkdir -p "$build/test-config/com/android/tools"
cat > "$build/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=com.quariria.rental.driver
PROPS
