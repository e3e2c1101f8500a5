#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries copied to target/aar, puts their classes
# on the class paths and makes the R classes of the app and of every library with aapt.
set -e
cd "$(dirname "$0")"
rm -rf target/aar-x target/generated-sources/r
mkdir -p target/aar-x target/classes target/test-classes target/generated-sources/r
res=(-S src/main/res)
pkgs=com.mobidevelop.spl
for scope in compile runtime test; do
  for aar in target/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=target/aar-x/$scope-$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    dest=target/classes; [ $scope = test ] && dest=target/test-classes
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest" -x 'META-INF/*'
    if [ $scope != test ] && [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' {} +
      res+=(-S "$d/res")
      pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
  -J target/generated-sources/r --extra-packages "$pkgs" -F target/resources.ap_
