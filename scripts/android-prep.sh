#!/usr/bin/env bash
# Unpacks the AARs into the class folders, makes R and the resources apk with Debian's aapt (v1),
# writes BuildConfig and Robolectric's test_config.properties.
# Usage: android-prep.sh <basedir> <build dir>
set -euo pipefail
BASE=$(cd "$1" && pwd); T=$(cd "$2" && pwd)
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk

UNPACKED="$T/aar-unpacked"; GEN="$T/generated-sources/aapt"; CFG="$T/test-classes/com/android/tools"
rm -rf "$UNPACKED" "$GEN"
mkdir -p "$UNPACKED" "$GEN/com/raltemex" "$CFG" "$T/classes"

unpack() { # <aar> <dir for its classes>
  local d="$UNPACKED/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -q -o "$j" -d "$2" -x 'META-INF/*'; done
}
shopt -s nullglob
for aar in "$T"/aar/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aar/test/*.aar; do [ -f "$T/aar/main/${aar##*/}" ] || unpack "$aar" "$T/test-classes"; done

# The app's res first (aapt v1 gives the leftmost -S precedence), then material, appcompat,
# appcompat-resources, then the libraries they build on.
RES_ARGS=(-S "$BASE/src/main/res"); PKGS=()
for name in $(ls "$UNPACKED" | awk '{p=5} /^material-/{p=1} /^appcompat-[0-9]/{p=2} /^appcompat-resources-/{p=3} {print p" "$0}' | sort | cut -d' ' -f2); do
  d="$UNPACKED/$name"
  [ -f "$T/aar/main/$name.aar" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # AARs built by newer plugins write <id name="x"/>; aapt v1 wants <item type="id">.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\([^>]*\)/>#<item type="id" name="\1"\2/>#g' {} +
  RES_ARGS+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -A "$BASE/src/main/assets" \
  "${RES_ARGS[@]}" -I "$FRAMEWORK_RES" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$GEN" -F "$T/resources.ap_"

cat > "$GEN/com/raltemex/BuildConfig.java" <<JAVA
package com.raltemex;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.raltemex";
}
JAVA
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.raltemex
PROPS
