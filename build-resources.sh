#!/bin/sh
# Unpacks the support library's AARs, which Maven copies into target/aars but puts on no class path:
# each classes.jar goes into target/classes, each res/ to Debian's aapt, which makes R (for com.syriVan
# and for each library package that has resources) and the resources apk that Robolectric reads.
set -e
cd "$(dirname "$0")"
out=target
res=""
packages=""
for aar in "$out"/aars/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir" "$out/classes"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
  [ -d "$dir/res" ] && res="$res -S $dir/res"
  if [ -s "$dir/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
mkdir -p "$out/generated-sources/r"
# The assets go into the apk too, where Robolectric reads them; aapt stores .wav and .mp3 uncompressed,
# so AssetManager.openFd opens them.
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res -A src/main/assets $res --extra-packages "${packages#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
