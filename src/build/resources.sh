#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs, compiles the AIDL interfaces and runs
# aapt, which writes R for the app, for the reader code and for every library package.
# Arguments: project dir, build dir, framework-res.apk.
set -euo pipefail
base=$1; target=$2; framework=$3
gen=$target/generated-sources/android
unpacked=$target/aar-unpacked
mkdir -p "$gen" "$unpacked" "$target/classes" "$target/aar-classes"

res_args=()
packages=com.lorvivio.android.reader
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -q -o "$jar" -d "$target/aar-classes" -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages=$packages:$pkg
  fi
done
cp -r "$target/aar-classes/." "$target/classes/"

if [ -d "$base/src/main/aidl" ]; then
  find "$base/src/main/aidl" -name '*.aidl' | while read -r f; do
    grep -q '^parcelable' "$f" || aidl -I"$base/src/main/aidl" -o"$gen" "$f"
  done
fi

aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M "$base/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
  -I "$framework" -J "$gen" -F "$target/resources.ap_"
