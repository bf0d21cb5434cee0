#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AAR libraries on the class path,
# makes R.java and the resource package with aapt, and tells Robolectric where they are.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$target/.." && pwd)
unpacked=$target/aar-unpacked
rm -rf "$unpacked"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=()
packages=()
for scope_dir in "$target"/aar/*/; do
  scope=$(basename "$scope_dir")
  out=$target/classes
  [ "$scope" = test ] && out=$target/test-classes
  for aar in "$scope_dir"*.aar; do
    [ -e "$aar" ] || continue
    dir=$unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # Exit code 11 only says that no META-INF entry was there to leave out.
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
    if [ "$scope" != test ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt 1 wants ids declared as items.
      grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' || true
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I "$framework" ${extra:+--extra-packages "$extra"} \
  -J "$target/generated-sources/r" -F "$target/app.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS
