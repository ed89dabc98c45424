#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes into target/classes, where the
# compiler and the tests find them) and links their resources with the app's and Capacitor's:
# aapt writes the R classes and target/resources.ap_, which Robolectric loads.
set -eu
cd "$(dirname "$0")/.."
capacitor=$1
res=(-S src/main/res -S "$capacitor/res")
packages=()
mkdir -p target/classes target/generated-sources/aapt
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 reads no <id name="x"/> in values, only its older form.
    grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A "$capacitor/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/aapt \
  --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -F target/resources.ap_
