#!/bin/sh
# Unpacks the AAR libraries that Maven copied into target/aar, puts their classes on the class path
# (target/classes) and links the app's resources with theirs by aapt into R classes and target/resources.ap_.
set -e
FRAMEWORK="$1"
T=target
mkdir -p $T/classes $T/aar
RES="-S src/main/res"
PKGS="com.solvavio:com.yx:app.popup"
for a in $T/aar/*.aar; do
  [ -f "$a" ] || continue
  n=$(basename "$a" .aar)
  d=$T/aar/$n
  if [ ! -d "$d" ]; then mkdir -p "$d"; (cd "$d" && jar xf "../$n.aar"); fi
  if [ -f "$d/classes.jar" ]; then (cd $T/classes && jar xf "../aar/$n/classes.jar"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES="$RES -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done
rm -rf $T/generated-sources/r
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES -A src/main/assets \
  -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$PKGS"
