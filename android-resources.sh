#!/usr/bin/env bash
# Run by the build (pom.xml) after the AARs are copied into <target>/aar: unpacks them, links
# the app's resources with theirs through Debian's aapt, writes R into <R out>, puts the AARs'
# classes on the class path and points Robolectric at the linked resources.
set -euo pipefail
target=$1 rdir=$2
root=$(cd "$(dirname "$0")" && pwd)
res=(-S "$root/src/main/res") packages=()
mkdir -p "$rdir" "$target/classes" "$target/test-classes/com/android/tools"
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes" -x 'META-INF/*'
  [ -d "$aar/res" ] || continue
  # aapt rejects <id name="x"/> in values; the same id written as an item links.
  find "$aar/res" -name '*.xml' -path '*/values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  res+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J "$rdir" \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.peltero.app
PROPS
