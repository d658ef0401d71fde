#!/usr/bin/env bash
# Run by Maven in an app module's folder: unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes on the class path (androidx.test's on the test class path only),
# links their res with the app's by aapt into R and target/resources.ap_, and writes Robolectric's
# test_config.properties. $1: the framework-res.apk that aapt links against.
set -euo pipefail
framework=$1
out=target
rm -rf "$out/aar" && mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res=() packages=()
for a in "$out"/aars/*.aar; do
  [ -e "$a" ] || continue
  name=$(basename "$a" .aar)
  dir="$out/aar/$name"
  unzip -qo "$a" -d "$dir"
  dest="$out/classes"
  [[ $name == androidx.test* ]] && dest="$out/test-classes"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${packages[*]:-}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" ${extra:+--extra-packages "$extra"}
app=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=$app
PROPS
