#!/usr/bin/env bash
# Unpacks the support AARs (Maven puts no AAR on a class path): their classes go to the
# compile output, their res/ to Debian's aapt, which writes R for com.zalneren.callsautoresponderlib
# (and the support packages' own R) and the resource apk that Robolectric loads.
set -euo pipefail
base=$1; out=$2; framework=$3
args=(); pkgs=()
mkdir -p "$out/classes" "$out/generated-sources/r"
for f in "$out"/aar-files/*.aar; do
  d="$out/aar/$(basename "$f" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && jar xf "$f")
    [ -f "$d/classes.jar" ] && (cd "$out/classes" && jar xf "$d/classes.jar")
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$out/classes" && jar xf "$j"); done
    rm -rf "$out/classes/META-INF"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -I "$framework" -J "$out/generated-sources/r" \
  --custom-package com.zalneren.callsautoresponderlib --extra-packages "$extra" \
  -F "$out/resources.ap_"
