#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs (their classes onto the class paths, their
# res for aapt), compiles the resources with Debian's aapt into the apk Robolectric reads, writes
# Robolectric's test_config.properties, and builds the native stand-in from stubs/native.
set -euo pipefail
out=$1; jdk=$2
rm -rf "$out/aarx" "$out/aapt"
mkdir -p "$out/aarx" "$out/aapt/r" "$out/classes" "$out/test-classes/com/android/tools" "$out/native"
res=(-S src/main/res); pkgs=()
for scope in main test; do
  dest=$out/classes; [ $scope = test ] && dest=$out/test-classes
  for aar in "$out/aar/$scope"/*.aar; do
    dir=$out/aarx/$(basename "$aar" .aar)
    if [ ! -e "$aar" ] || [ -d "$dir" ]; then continue; fi
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
    if [ $scope = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
      # aapt v1 reads neither <id name=…/> nor the API 31 attribute android:lStar
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
      res+=(-S "$dir/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      if [ "$pkg" != androidx.recyclerview ]; then pkgs+=("$pkg"); fi
    fi
  done
done
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$out/aapt/r" -F "$out/aapt/resources.ap_"
# The committed R.java files stay the sources of these two classes.
rm -f "$out/aapt/r/io/github/lantevik/cardeck/R.java" "$out/aapt/r/androidx/recyclerview/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$out/aapt/resources.ap_
android_custom_package=io.github.lantevik.cardeck
PROPS
if compgen -G 'stubs/native/*.c' >/dev/null; then
  gcc -shared -fPIC -O1 -I"$jdk/include" -I"$jdk/include/linux" stubs/native/*.c -o "$out/native/libcardeck_protocol.so"
fi
