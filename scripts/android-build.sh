#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their jars' classes on the class path and links the
# resources with aapt into every R class. Called by Maven: android-build.sh <build dir> <framework-res.apk>
set -e
T=$1
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/aars"
for aar in "$T"/aar-files/*.aar; do
  dir=$T/aars/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then unzip -qo "$aar" -d "$dir"; fi
done
for jar in "$T"/aars/*/classes.jar "$T"/aars/*/libs/*.jar; do
  if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
done
res=(); pkgs=()
for dir in "$T"/aars/*; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # the androidx AARs that play-services brings need no resources here
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ $pkg != androidx.* ]]; then
    res+=(-S "$dir/res"); pkgs+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$2" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
