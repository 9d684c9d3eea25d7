#!/bin/bash
# Usage: aapt.sh <app-dir> <aar-extract-dir> <target-dir>
# Compiles app res + all library res with Debian's aapt (v1, Android 10) and generates R.java for the app
# and every library package (same ids), plus target/resources.ap_ (binary resources for Robolectric).
set -euo pipefail
APP=$1; AARS=$2; OUT=$3
FW=/usr/share/android-framework-res/framework-res.apk
GEN="$OUT/generated-sources/r"; rm -rf "$GEN"; mkdir -p "$GEN" "$OUT/merged-assets"
args=(); pkgs=()
LIBRES="$OUT/lib-res"; rm -rf "$LIBRES"; mkdir -p "$LIBRES"
for d in "$AARS"/*/; do
  if [ -d "$d/res" ]; then
    r="$LIBRES/$(basename "$d")"; cp -r "${d}res" "$r"
    # aapt2-only syntax -> aapt1: <id name="x"/> becomes <item type="id" name="x"/>
    find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # resources for API 30+ may use framework attrs that API-29 framework-res lacks: drop them
    find "$r" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
    args+=(-S "$r")
  fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
# attrs unknown to the API-29 framework-res that aapt1 knows (e.g. android:lStar) used in
# <declare-styleable>: rename to a local attr android_X, so the R field name (Styleable_android_X) stays the same
COMPAT="$OUT/compat-res/values"; rm -rf "$OUT/compat-res"; mkdir -p "$COMPAT"
echo '<resources></resources>' > "$COMPAT/compat_attrs.xml"
args+=(-S "$OUT/compat-res")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
for attempt in $(seq 1 20); do
if aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$APP/src/main/AndroidManifest.xml" -I "$FW" \
  -S "$APP/src/main/res" "${args[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" -F "$OUT/resources.ap_" --output-text-symbols "$OUT" 2> "$OUT/aapt.err"; then cat "$OUT/aapt.err"; break; fi
  cat "$OUT/aapt.err" >&2
  a=$(grep -oE 'unable to find attribute android:[A-Za-z0-9_]+' "$OUT/aapt.err" | head -1 | sed 's/.*android://')
  [ -n "$a" ] || exit 1
  echo "aapt: renaming unknown framework attr android:$a -> android_$a" >&2
  grep -rl "name=\"android:$a\"" "$LIBRES" | xargs sed -i "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\"/>#g"
  sed -i "s#</resources>#<attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/></resources>#" "$COMPAT/compat_attrs.xml"
  [ "$attempt" = 20 ] && exit 1
done
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files"
