#!/usr/bin/env bash
# Compiles src/main/res (with the AARs' res folders) into the generated R classes and the resource APK that
# Robolectric reads, and writes Robolectric's test_config.properties. Usage: aapt.sh ROOT TARGET_DIR
set -euo pipefail
root=$1; target=$2
framework=/usr/share/android-framework-res/framework-res.apk
libs=$root/android-libs/target/aar
gen=$target/generated-sources/r; out=$target/robolectric
rm -rf "$gen"; mkdir -p "$gen" "$out/com/android/tools"

# aapt 1 reads the libraries' resources the old way: <id> tags as <item type="id">, no format on android: attributes,
# ids in layouts declared where they are first named.
args=(); pkgs=(); [ -d "$root/src/main/res" ] && args+=(-S "$root/src/main/res"); fixed=$target/lib-res
rm -rf "$fixed"; mkdir -p "$fixed"
for dir in "$libs"/*/; do
  [ -d "$dir/res" ] || continue
  name=$(basename "$dir"); cp -r "$dir/res" "$fixed/$name"
  find "$fixed/$name" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  find "$fixed/$name" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  args+=(-S "$fixed/$name")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
assets=(); [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")

aapt package -f -m --auto-add-overlay --non-constant-id \
  --custom-package com.meta.box.assist \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M "$root/src/main/AndroidManifest.xml" "${args[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" -F "$out/resources.ap_"

cat > "$out/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.meta.box.assist
PROPS
