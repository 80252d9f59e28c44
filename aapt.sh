#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks the AARs that Maven copied to target/aar onto the
# class path and runs aapt over the app's resources and theirs and the fonts, giving R sources and
# target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
t=target; gen=$t/generated-sources/r
mkdir -p $t/classes $gen
res=(-S src/main/res); pkgs=()
# The fonts Typefaces loads are copies of fonts this machine has, under the names the code gives.
mkdir -p $t/assets/fonts; dejavu=/usr/share/fonts/truetype/dejavu
cp $dejavu/DejaVuSans.ttf $t/assets/fonts/OpenSans-Regular.ttf
cp $dejavu/DejaVuSans-ExtraLight.ttf $t/assets/fonts/OpenSans-Light.ttf
cp $dejavu/DejaVuSans-Oblique.ttf $t/assets/fonts/OpenSans-LightItalic.ttf
for aar in $t/aar/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $gen -F $t/resources.ap_ 2>&1 | sed /libpng/d
