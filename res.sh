#!/usr/bin/env bash
# Run by Maven before compiling: puts each AAR's classes in target/classes, then links the app's,
# Capacitor's and the AARs' resources and assets with Debian's aapt into one resource apk and the
# R classes of Capacitor and the AARs. The app's own R is src/main/java/online/lantadex/app/R.java.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/aapt
rm -rf "$out"
mkdir -p "$out/r" "$out/assets" target/classes
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir="$out/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes
  [ -f "$dir/res/values/values.xml" ] || continue
  # aapt 1 takes ids only as <item type="id" name="…"/>.
  sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' "$dir/res/values/values.xml"
  res+=(-S "$dir/res")
  packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
cp src/main/assets/* "$cap/assets/"* "$out/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$out/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -F "$out/resources.ap_" -J "$out/r"
rm -r "$out/r/online"
