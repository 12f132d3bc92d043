#!/usr/bin/env bash
# Unzips each fetched AAR into $1/aar/NAME, rewrites the <id name="x"/> shorthand, which Debian's
# aapt1 rejects, to <item type="id" name="x"/>, and joins every classes.jar into $1/aar/all-classes.jar.
set -eu
out=$1/aar
mkdir -p "$out"
for f in "$1"/aar-files/*.aar; do
  name=$(basename "$f" .aar)
  [ -d "$out/$name" ] && [ "$out/$name" -nt "$f" ] && continue
  rm -rf "$out/$name" "$out/all-classes.jar"
  unzip -q -o "$f" -d "$out/$name"
  if [ -d "$out/$name/res" ]; then
    find "$out/$name/res" -name '*.xml' -path '*values*' \
      -exec sed -i -E 's|<id name="([^"]+)"\s*/>|<item type="id" name="\1"/>|g' {} +
  fi
done
if [ ! -f "$out/all-classes.jar" ]; then
  rm -rf "$1/aar-classes" && mkdir -p "$1/aar-classes"
  for j in "$out"/*/classes.jar; do unzip -q -o "$j" -d "$1/aar-classes" -x 'META-INF/*'; done
  (cd "$1/aar-classes" && jar cf "$out/all-classes.jar" .)
fi
