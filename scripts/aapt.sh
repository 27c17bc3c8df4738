#!/bin/bash
# Unpacks the AARs' classes into the classes folder, and compiles src/main/res with the AARs' res/
# by Debian's aapt: writes R (for the app and each library package) and the resource package that
# Robolectric loads (named in test_config.properties).
set -e
B="$1"; ROOT="$(cd "$(dirname "$0")/.." && pwd)"
RES=(); PKGS=()
mkdir -p "$B/classes"
for a in "$B"/aars/*.aar; do
  d="${a%.aar}"
  [ "$a" -nt "$d/AndroidManifest.xml" ] && unzip -qo "$a" 'classes.jar' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
  if [ "$d/classes.jar" -nt "$d/.unpacked" ]; then unzip -qo "$d/classes.jar" -d "$B/classes" -x 'META-INF/*'; touch "$d/.unpacked"; fi
  case "$d" in *support-compat-*) continue;; esac  # its attrs clash with androidx.core's; the app uses none of them
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
mkdir -p "$B/generated-sources/r" "$B/test-classes/com/android/tools"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$B/generated-sources/r" --extra-packages "$EXTRA" \
  -F "$B/resources.ap_"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_resources=$ROOT/src/main/res
android_merged_assets=$ROOT/src/main/assets
android_resource_apk=$B/resources.ap_
android_custom_package=com.synolix.xciptw
PROPS
