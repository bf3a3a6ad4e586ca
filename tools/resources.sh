#!/usr/bin/env bash
# Build step: unpacks the AAR dependencies (classes into target/classes), runs aapt over the app's and the
# libraries' resources to make the R classes and the resource package, and writes the config Robolectric reads.
set -euo pipefail
base=$1
t=$2
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools" "$t/aar-x"
res_args=(-S "$base/src/main/res")
extra=()
# The stand-ins' resources are merged as a library's: their R class is also made under the package their
# manifest names.
if [ -d "$base/stubs/res" ] && [ -n "$(ls -A "$base/stubs/res")" ]; then
  res_args+=(-S "$base/stubs/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/stubs/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && extra+=("$pkg")
fi
for aar in "$t"/aar/*.aar; do
  [ -e "$aar" ] || continue
  x=$t/aar-x/$(basename "$aar" .aar)
  rm -rf "$x"; mkdir -p "$x"
  unzip -qo "$aar" -d "$x"
  [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$t/classes"
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    res_args+=(-S "$x/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && extra+=("$pkg")
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
pk=()
[ ${#extra[@]} -gt 0 ] && pk=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
aapt package -f -m --auto-add-overlay "${pk[@]}" -J "$t/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${assets[@]}" -I "$fw" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.callalin.android
P
