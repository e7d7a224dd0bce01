#!/usr/bin/env bash
# Does what the Android build does for an app: puts each AAR's classes on the class path (main AARs in
# target/classes, test AARs in target/test-classes), then links the app's, Capacitor's and the AARs'
# resources with Debian's aapt into R classes and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/res" "$target/generated-sources/r"
mkdir -p "$target/res" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar "$target"/test-aar/*.aar; do
  name=$(basename "$aar" .aar)
  out=$target/classes
  if [[ $aar == */test-aar/* ]]; then
    [[ -f $target/aar/$name.aar ]] && continue
    out=$target/test-classes
  fi
  dir=$target/res/$name
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do [[ -f $jar ]] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'; done
  # Debian's aapt (Android 10) reads neither <id name="…"/> nor the framework's newer android:lStar.
  find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g' {} + 2>/dev/null || true
  [[ -n $(ls -A "$dir/res" 2>/dev/null) ]] && args+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" -A "$capacitor/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$PWD/$target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$capacitor/assets
android_custom_package=ir.vallatix.ai
PROPERTIES
