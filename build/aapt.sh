#!/bin/bash
# Unpacks every AAR that Maven copied to target/aar-files, links src/main/res with their res/
# (Debian's aapt) into the R classes and the resource APK that Robolectric reads, and puts the
# AARs' classes into target/classes. Argument: the build directory (target/).
set -euo pipefail
cd "$(dirname "$0")/.."
target="$1"
res=(-S src/main/res)
packages=com.zenrirex.siddurlib:com.zenrirex.rblibv2:com.zenrirex.rblibv2.jewishUtil
mkdir -p "$target/aars"
for file in "$target"/aar-files/*.aar; do
    aar="$target/aars/$(basename "$file" .aar)"
    if [ ! -d "$aar" ]; then
        unzip -q -o "$file" -d "$aar"
        # aapt v1 can't read <id name="x"/> in values files
        [ -d "$aar/res" ] && find "$aar/res" -path '*/values*/*.xml' -exec \
            sed -i -E 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
        for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes"
        done
    fi
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && packages="$packages:$package"
done
mkdir -p "$target/generated-sources/aapt"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_" --extra-packages "$packages"
