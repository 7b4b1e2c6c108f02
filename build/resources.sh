#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin
# copied, links the app's resources and every library's into one resource package with Debian's
# aapt (target/resources.ap_, which Robolectric reads), compiles the libraries' R classes and puts
# the libraries' classes on the class path (target/classes; test AARs in target/test-classes).
set -euo pipefail
T=target
rm -rf $T/aar $T/generated-sources/aapt
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/aapt

unpack() { # $1: folder of .aar files, $2: where their classes go
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        local d=$T/aar/$(basename "$aar" .aar)
        mkdir -p "$d"
        unzip -q -o "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
    done
}
unpack $T/aars/test $T/test-classes
rm -rf $T/aar/*
unpack $T/aars/main $T/classes

# aapt 1 cannot read some library resources as shipped.
res=() packages=()
for d in $T/aar/*; do
    if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
        find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -E 's/.*package="([^"]*)".*/\1/')")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/aapt \
    --extra-packages "$extra" -F $T/resources.ap_

# The app's R classes are the committed ones; aapt's own is kept aside for comparing.
mv $T/generated-sources/aapt/com/belratro/delivery/R.java $T/aapt-app-R.java
javac -nowarn -d $T/classes $(find $T/generated-sources/aapt -name R.java)
