#!/bin/bash
# Android build step run by Maven in generate-sources (after dependency:copy put every AAR at TARGET/aar-files/NN-group-artifact.aar):
#  1. unzip each AAR to TARGET/aar/NN-group-artifact/ and its classes.jar (and libs/*.jar) into TARGET/classes,
#     so kotlinc, javac and surefire see them (after changing AAR versions: mvn clean);
#  2. compile app res + every AAR's res with Debian's aapt (framework API 29).
# usage: android-prep.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK
# out:   TARGET/classes/**                      (AAR classes)
#        TARGET/test-classes/**                 (classes of test-only AARs from TARGET/aar-test-files)
#        TARGET/generated-sources/r/**/R.java  (app package + every AAR package)
#        TARGET/android/resources.ap_          (binary resources + merged assets for Robolectric)
#        TARGET/generated-test-resources/robolectric/com/android/tools/test_config.properties
set -euo pipefail
base=$1; target=$2; fwk=${3:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fwk" ] || { echo "$fwk missing: apt-get install -y android-framework-res" >&2; exit 1; }
manifest=$base/src/main/AndroidManifest.xml
gen=$target/generated-sources/r
out=$target/android
cfg=$target/generated-test-resources/robolectric/com/android/tools
rm -rf "$gen" "$out"; mkdir -p "$gen" "$out" "$cfg" "$target/classes" "$target/aar"
# the sources in the build: each line of sources.txt is a file or folder (# starts a comment);
# kotlinc reads them all, javac gets copies of the .java files
rm -rf "$target/java-sources"; mkdir -p "$target/java-sources"; : > "$target/kotlin-sources.args"
sed 's/#.*//' "$base/sources.txt" | while read -r s; do
  [ -n "$s" ] || continue
  find "$base/$s" \( -name '*.kt' -o -name '*.java' \) | sort | while read -r f; do
    echo "$f" >> "$target/kotlin-sources.args"
    case $f in *.java) d=$target/java-sources/$(grep -m1 '^package ' "$f" | sed 's/package //; s/;.*//; s#\.#/#g')
      mkdir -p "$d"; cp "$f" "$d/";; esac
  done
done
for f in "$target"/aar-files/*.aar; do    # NN-group-artifact.aar, written by dependency:copy
  d=$target/aar/$(basename "$f" .aar)
  stamp=$d/.extracted
  [ -f "$stamp" ] && [ "$stamp" -nt "$f" ] && [ -f "$target/classes/.aar-classes" ] && continue
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
  # aapt2-only syntax that aapt (v1) rejects: <id name="x"/> in values (lifecycle >= 2.3, savedstate >= 1.1)
  [ -d "$d/res" ] && grep -rl '<id name=' "$d/res" --include='*.xml' 2>/dev/null | while read -r x; do
    sed -i 's#<id name=\("[^"]*"\)[[:space:]]*/>#<item type="id" name=\1/>#g' "$x"; done || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$target/classes" && jar xf "$j" && rm -rf META-INF/MANIFEST.MF)
  done
  touch "$stamp"
done
touch "$target/classes/.aar-classes"
# AARs only the tests need (androidx.test:monitor etc., which Robolectric's pom declares as type aar)
mkdir -p "$target/test-classes"
for f in "$target"/aar-test-files/*.aar; do
  [ -f "$f" ] || continue
  stamp=$target/test-classes/.$(basename "$f" .aar)
  [ -f "$stamp" ] && [ "$stamp" -nt "$f" ] && continue
  tmp=$(mktemp -d); (cd "$tmp" && jar xf "$f")
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$j" ] && (cd "$target/test-classes" && jar xf "$j" && rm -rf META-INF/MANIFEST.MF)
  done
  rm -rf "$tmp"; touch "$stamp"
done
args=(-S "$base/src/main/res")            # app first: first -S wins on duplicates
pkgs=()
for d in "$target"/aar/*/; do             # NN- prefix keeps dependents before dependencies
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
# assets: AARs' assets/ then the app's (app wins), merged into one folder (aapt takes a single -A)
assets=$out/assets; mkdir -p "$assets"
for d in "$target"/aar/*/; do [ -d "$d/assets" ] && cp -r "$d/assets/." "$assets/"; done
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$assets/"
[ -n "$(ls -A "$assets")" ] && args+=(-A "$assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --extra-packages "$extra" -M "$manifest" "${args[@]}" -I "$fwk" \
  -J "$gen" -F "$out/resources.ap_"
cat > "$cfg/test_config.properties" <<P
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)
P
