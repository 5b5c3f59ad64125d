#!/usr/bin/env bash
# Unpacks each aar that Maven copied to <target>/aars: its classes into the class folder
# (test-only aars into the test class folder), its res/ for aapt. Then Debian's aapt v1 makes R
# for the app and the androidx packages that read their R, and the resource apk for Robolectric.
set -euo pipefail
target=$1 framework=$2
gen=$target/generated-sources/r
rm -rf "$target/aar" "$gen" && mkdir -p "$target/aar" "$gen" "$target/classes" "$target/test-classes"
res_args=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  unzip -q -o "$aar" -d "$dir"
  classes=$target/classes
  case $name in monitor-*|espresso-*) classes=$target/test-classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know <id name="..."/> in values files.
    find "$dir/res" -name 'values*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
done
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" --auto-add-overlay --custom-package fr.norroto.library \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.viewmodel:androidx.savedstate:com.davemorrissey.labs.subscaleview \
  -F "$target/resources.ap_"
