#!/usr/bin/env bash
# Called by the Maven build (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class paths (target/aar-classes/<scope>), and runs aapt over the app's and
# the libraries' resources: R for every library package and target/app.ap_, the resource APK that
# Robolectric loads. The app's own R is the checked-in src/main/java/br/com/ralvavan/R.java.
set -euo pipefail
t=target
rm -rf "$t/aar-x" "$t/aar-classes" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r"
res=(); pkgs=()
for scope in compile test; do
  mkdir -p "$t/aar-classes/$scope"
  for aar in "$t/aar/$scope"/*.aar; do
    d="$t/aar-x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$t/aar-classes/$scope"
    done
    [ "$scope" = compile ] || continue
    if [ -d "$d/res" ]; then
      # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar
      find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/app.ap_"
rm "$t/generated-sources/r/br/com/ralvavan/R.java"
