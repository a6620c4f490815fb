#!/bin/bash
# Unpacks the AARs that Maven copied into $1/aars, puts their classes on the class path ($1/classes), and makes R
# ($1/generated-sources/r) and the resource table ($1/resources.ap_) with Debian's aapt.
set -e
target=$1
mkdir -p "$target/classes" "$target/generated-sources/r"
res=(); pkgs=
for f in "$target"/aars/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$target/classes"
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" -F "$target/resources.ap_"
