#!/bin/bash
# gen-r.sh AARS_DIR OUT_DIR MANIFEST APP_PACKAGE APP_RES_DIR
# Compiles the app's and every unpacked AAR's resources with Debian's aapt (v1) into OUT/resources.ap_,
# generates R.java for every AAR package (OUT/r) and Robolectric's test_config.properties (OUT/cfg).
# The app's own R.java is the committed one (its ids are pinned by res/values/public.xml), so the copy
# that aapt writes for APP_PACKAGE is dropped.
set -euo pipefail
AARS=$1; OUT=$2; MANIFEST=$3; PKG=$4; APPRES=$5
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$OUT"; mkdir -p "$OUT/res" "$OUT/r" "$OUT/cfg/com/android/tools"
args=(); pkgs=()
for d in "$AARS"/*/; do
  n=$(basename "$d")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ]; then cp -r "$d/res" "$OUT/res/$n"; args+=(-S "$OUT/res/$n"); fi
done
# aapt v1 knows neither the aapt2 short form <id name=".."/> nor the API-31 attribute android:lStar
find "$OUT/res" -name '*.xml' -exec sed -i -E \
  's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"\s*/>##g; s#android:lStar="[^"]*"##g' {} +
aapt package -f -m --auto-add-overlay --non-constant-id -M "$MANIFEST" -I "$FW" \
  -S "$APPRES" "${args[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$OUT/r" -F "$OUT/resources.ap_" 2>&1 | grep -v 'nothing matches overlay file' || true
test -f "$OUT/resources.ap_"
rm -f "$OUT/r/${PKG//.//}/R.java"
cat > "$OUT/cfg/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(readlink -f "$MANIFEST")
android_resource_apk=$(readlink -f "$OUT/resources.ap_")
android_custom_package=$PKG
PROPS
