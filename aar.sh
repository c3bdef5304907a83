#!/bin/sh
# Unpacks each AAR given as an argument, puts its classes on the class path and makes R with aapt.
set -e
rm -rf target/aar target/r
mkdir -p target/aar target/r target/classes
packages=""
for aar in "$@"; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
sed -i 's/<id /<item type="id" /g' target/aar/*/res/values*/*.xml 2>/dev/null || true
resources=""
for res in target/aar/*/res; do resources="$resources -S $res"; done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" -M src/main/AndroidManifest.xml \
    -S src/main/res $resources -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/app.apk
javac -nowarn -d target/classes $(find target/r -name '*.java')
