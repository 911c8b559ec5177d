#!/usr/bin/env bash
# Build step run by Maven (generate-sources). Maven leaves AARs off the class path, so this
# unpacks the ones maven-dependency-plugin copied into target/aar: their classes go into
# target/classes, and Debian's aapt links their resources with the app's into target/resources.ap_,
# writing R for com.daldalia.app and for every library package. Robolectric finds the apk through
# com/android/tools/test_config.properties on the test class path.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD/target
mkdir -p "$root/classes" "$root/generated-sources/r" "$root/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in "$root"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$root/classes"; fi
  if [ -d "$dir/res" ]; then
    # aapt 1 reads ids only in the <item type="id"> form.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$root/generated-sources/r" \
  --custom-package com.daldalia.app --extra-packages "$extra" -F "$root/resources.ap_"
cat > "$root/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$root/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.daldalia.app
PROPERTIES
