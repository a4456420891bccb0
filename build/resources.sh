#!/usr/bin/env bash
# Run by the build (generate-sources): puts the classes of the AAR libraries on the class path (target/classes,
# the test-only ones in target/test-classes), links the app's resources with theirs through Debian's aapt
# against framework-res.apk, writes the libraries' R classes (the app's own R is the checked-in one) and tells
# Robolectric where the linked manifest and resources are.
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/res-libs" "$T/generated-sources/r" "$T"/aars/*/
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/res-libs"
res=()
pkgs=()
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar)
  d=$T/aars/$n/
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  case $n in monitor-*|espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    cp -r "$d"res "$T/res-libs/$n"
    # aapt v1 reads no <id name=".."/> and its framework lacks android:lStar
    find "$T/res-libs/$n" -name '*.xml' -path '*values*' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$T/res-libs/$n")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -n 1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" "${assets[@]}" \
  -I "$FW" -F "$T/resources.ap_" -J "$T/generated-sources/r" --custom-package com.tornevex.HouseOfFun --extra-packages "$extra"
rm -f "$T/generated-sources/r/com/tornevex/HouseOfFun/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.tornevex.HouseOfFun
PROPS
