#!/usr/bin/env bash
# Build step for the Android side, run by Maven (pom.xml):
#   main: unpacks the classes of the app's AARs (the support library) into target/classes and
#         compiles AndroidManifest.xml, res/ and assets/ with aapt into target/resources.ap_ and R.
#   test: unpacks the classes of the test AARs (androidx.test:monitor) into target/test-classes.
set -euo pipefail
mode=$1
top=$(pwd)
out=$top/target
[ "$mode" = main ] && classes=$out/classes || classes=$out/test-classes
mkdir -p "$classes"
res=()
packages=()
for aar in "$out"/aar/"$mode"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$out/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf "$classes/META-INF"
[ "$mode" = main ] || exit 0

aapt=$2
framework=$3
mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
"$aapt" package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I "$framework" ${extra:+--extra-packages "$extra"} \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
