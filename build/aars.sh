#!/usr/bin/env bash
# Takes every AAR apart (classes.jar for the class paths, res/ and the manifest's package for
# aapt), then makes the R classes of the app and of every library, and the resource table (.ap_)
# that Robolectric reads, with Debian's aapt.
# Usage: aars.sh <AAR folder, with files/*.aar> <R source folder> <out .ap_> <framework-res.apk>
set -euo pipefail
aars=$1 gen=$2 out=$3 framework=$4
here=$(cd "$(dirname "$0")/.." && pwd)
res=$(dirname "$out")/aar-res
rm -rf "$res" "$gen"
mkdir -p "$res" "$gen"
args=(-S "$here/src/main/res")
pkgs=()
for f in "$aars"/files/*.aar; do
  name=$(basename "$f" .aar)
  d=$aars/$name
  rm -rf "$d"
  # the locale folders values-* are not needed to run
  unzip -q -o "$f" classes.jar AndroidManifest.xml 'res/*' -x 'res/values-*' -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] || (cd "$d" && jar cf classes.jar -C /dev/null . 2>/dev/null || true)
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$res/$name"
  # aapt 10 reads ids as <item type="id">, and its framework lacks API 31's android:lStar
  find "$res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
  args+=(-S "$res/$name")
done
# the theme's fonts are read through dev.a17.design.R
pkgs+=(dev.a17.design)
extra=$(IFS=:; echo "${pkgs[*]}")
# aapt 10 knows no API 30 foreground service types (camera, microphone): it reads the manifest
# without them, while Robolectric reads the whole one
manifest=$(dirname "$out")/AndroidManifest.xml
sed -E 's/\|(camera|microphone)\b//g' "$here/src/main/AndroidManifest.xml" > "$manifest"
aapt package -f -m --auto-add-overlay -J "$gen" -M "$manifest" \
  "${args[@]}" -A "$here/src/main/assets" --extra-packages "$extra" -I "$framework" -F "$out"
