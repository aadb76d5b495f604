#!/usr/bin/env bash
# Resource step of the Maven build (bound to generate-sources by exec-maven-plugin).
#  1. unzip every .aar that maven-dependency-plugin copied to target/aar
#     - classes.jar (+ libs/*.jar) -> target/classes (so they are on the compile and test classpath)
#     - res/, AndroidManifest.xml, R.txt kept in target/aars/<name>/
#  2. turn the hand-written id registry (src/main/fixed-ids/R.java, class id) into
#     target/generated-res/values/{ids,public_ids}.xml so aapt assigns exactly those ids
#  3. aapt package: app res + library res -> target/resources.ap_ + R.java for the app
#     and for every library package (--extra-packages)
#  4. check the generated R.id against the hand-written one
#  5. write com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
cd "$BASE"
T=target
APP_PKG=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ] || {
  echo "aapt/android-framework-res missing: run tools/install-deps.sh (apt-get install -y aapt android-framework-res)" >&2; exit 1; }

rm -rf $T/aars $T/aars-test $T/generated-res $T/generated-sources/aapt
mkdir -p $T/aars $T/classes $T/generated-res/values $T/generated-sources/aapt $T/test-classes/com/android/tools

# ---- 1. aars
EXTRA_PKGS=()
RES_ARGS=()
for aar in $T/aar/*.aar; do
  n=$(basename "$aar" .aar)
  d=$T/aars/$n
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x "META-INF/*" 2>/dev/null || [ $? -eq 11 ]
  if [ -d "$d/libs" ]; then for j in "$d"/libs/*.jar; do unzip -q -o "$j" -d $T/classes -x 'META-INF/*'; done; fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # a library needs an R class if it declares/uses resources (non-empty R.txt)
  if [ -s "$d/R.txt" ]; then EXTRA_PKGS+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
done

# test-only aars (robolectric -> androidx.test:monitor, espresso-idling-resource): classes -> target/test-classes
for aar in $T/aar-test/*.aar; do
  [ -f "$T/aar/$(basename "$aar")" ] && continue
  d=$T/aars-test/$(basename "$aar" .aar); mkdir -p "$d"; unzip -q -o "$aar" classes.jar -d "$d"
  unzip -q -o "$d/classes.jar" -d $T/test-classes -x "META-INF/*" 2>/dev/null || [ $? -eq 11 ]
done

# ---- 2. fixed ids from the hand-written R.java
HAND_R=src/main/fixed-ids/R.java
if [ -f "$HAND_R" ]; then
  awk '/public static final int/ { gsub(/[;=]/," "); print $5, $6 }' "$HAND_R" > $T/hand-ids.txt
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    awk '{ printf "    <item type=\"id\" name=\"%s\"/>\n", $1 }' $T/hand-ids.txt; echo '</resources>'; } > $T/generated-res/values/fixed_ids.xml
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    awk '{ printf "    <public type=\"id\" name=\"%s\" id=\"%s\"/>\n", $1, $2 }' $T/hand-ids.txt; echo '</resources>'; } > $T/generated-res/values/public_ids.xml
fi

# ---- 3. aapt
IFS=: ; EXTRA="${EXTRA_PKGS[*]}"; unset IFS
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK_RES" \
  -S src/main/res -S $T/generated-res "${RES_ARGS[@]}" \
  -J $T/generated-sources/aapt \
  --extra-packages "$EXTRA" \
  -F $T/resources.ap_ \
  ${AAPT_EXTRA_FLAGS:-}

# ---- 4. generated R.id must equal the hand-written ids
if [ -f "$HAND_R" ]; then
  GEN_R=$T/generated-sources/aapt/${APP_PKG//.//}/R.java
  awk '/public static final class id/ {f=1} f && /public static final int/ { gsub(/[;=]/," "); print $5, $6 } f && /^    }/ {f=0}' "$GEN_R" | sort > $T/gen-ids.txt
  bad=$(sort $T/hand-ids.txt | comm -23 - $T/gen-ids.txt || true)
  if [ -n "$bad" ]; then echo "aapt did not keep these hand-written ids:" >&2; echo "$bad" >&2; exit 1; fi
fi

# ---- 5. Robolectric config (binary resources)
cp src/main/AndroidManifest.xml $T/AndroidManifest.xml
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$BASE/$T/AndroidManifest.xml
android_resource_apk=$BASE/$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-res: ${#RES_ARGS[@]} res args, R for $APP_PKG + ${#EXTRA_PKGS[@]} library packages"
