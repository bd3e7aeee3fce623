#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources, cwd = project basedir) after
# dependency:copy-dependencies has put the AARs in target/aar/{main,test}.
#  - unpacks every AAR; its classes.jar (+ libs/*.jar) goes into target/classes
#    (test-only AARs such as androidx.test:monitor go into target/test-classes)
#  - runs aapt: R.java for the app + every AAR package that has an R.txt, and target/resources.ap_
#    (the res/ of androidx.* AARs, which play-services brings, clash with the support library's and are left out)
#  - writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=$PWD/target; X=$T/aar/x; GEN=$T/generated-sources/r
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for f in "$T"/aar/test/*.aar; do
  n=$(basename "$f" .aar); d=$X/$n
  if [ -e "$T/aar/main/$n.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  unzip -q -o "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out"
  done
  [ "$out" = "$T/classes" ] || continue
  case "$n" in
    androidx.*) ;;
    *) [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
       [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)") ;;
  esac
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
# content packs into the assets: data.zip (plists and eyec.bin, made from guide.sql), pics.zip, web.zip
P=src/main/packs; A=$T/assets
rm -rf "$A" "$T/packs"; mkdir -p "$A" "$T/packs"
[ -d src/main/assets ] && cp -r src/main/assets/. "$A"/
cp -r "$P/data" "$T/packs/data"
sqlite3 "$T/packs/data/en/eyec.bin" < "$P/guide.sql"
(cd "$T/packs/data" && zip -qrX "$A/data.zip" .)
(cd "$P/pics" && zip -qrX "$A/pics.zip" .)
(cd "$P/web" && zip -qrX "$A/web.zip" .)
assets=(-A "$A")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FW" -J "$GEN" --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.vdrk.rokatech
PROPS
