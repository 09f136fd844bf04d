#!/bin/sh
# Unpacks the AARs that Maven copied into target/aar: their classes go into target/classes,
# and their resources are compiled with the app's by Debian's aapt into R.java files
# (target/generated-sources/r) and target/resources.ap_, which Robolectric reads.
set -e
FRAMEWORK="$1"
T=target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/aar-x"
RES=""
PKGS=""
for aar in "$T"/aar/*.aar; do
  [ -e "$aar" ] || continue
  d="$T/aar-x/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  fi
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    PKGS="${PKGS:+$PKGS:}$p"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  ${PKGS:+--extra-packages "$PKGS"}
