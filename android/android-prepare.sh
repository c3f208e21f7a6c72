#!/bin/bash
# Called by maven-antrun-plugin in generate-sources (argument: the build folder), after maven-dependency-plugin
# has copied every AAR into <build>/aar/:
#  1. unzips each AAR; its classes.jar (+ libs/*.jar) go to <build>/classes, where kotlinc, javac and surefire see them
#  2. aapt: one resource table over the app and all AARs -> R.java for the app and every library package (same ids
#     everywhere) + <build>/app.ap_, the resources apk Robolectric loads
#  3. javac compiles the R classes into <build>/classes
set -euo pipefail
T=${1:-target}
rm -rf $T/r-src && mkdir -p $T/classes $T/r-src
res=(); pkgs=()
for f in $T/aar/*.aar; do
  d=${f%.aar}; rm -rf $d; unzip -qo $f -d $d
  # Debian's aapt knows the API 29 framework resources only: API 31+ resource variants are dropped
  # (android:lStar is API 31), and the aapt2-only <id name="x"/> shorthand is written out
  if [ -d $d/res ]; then
    find $d/res -maxdepth 1 \( -name '*-v3[1-9]' -o -name '*-v[4-9][0-9]' \) -exec rm -r {} +
    find $d/res -path '*/values*/*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
      -e '/<attr name="android:lStar"/d' {} +
  fi
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d $d/res ] && res+=(-S $d/res)
  p=$(grep -o ' package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done
[ -d src/main/res ] && res=(-S src/main/res "${res[@]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/r-src -F $T/app.ap_
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r-src -name '*.java')
