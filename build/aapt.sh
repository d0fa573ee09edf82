#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go on the class path
# (androidx.test's on the tests' one), their res to Debian's aapt, which makes R and the
# resources apk (with the assets) that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
res=()
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  dest=$out/classes
  case $name in monitor|espresso-idling-resource) dest=$out/test-classes ;; esac
  mkdir -p "$dest"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$dest"; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages android.support.v7.appcompat:com.facebook
