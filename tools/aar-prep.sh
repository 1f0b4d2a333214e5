#!/usr/bin/env bash
# Run by exec-maven-plugin at generate-sources:  aar-prep.sh <basedir> <app package> <source package>
# Input: AARs copied by maven-dependency-plugin copy-dependencies (useSubDirectoryPerScope, prependGroupId)
#        into target/aars/<scope>/*.aar
# 1) unzips each AAR; its classes.jar (+ libs/*.jar) goes into target/classes (compile/provided/system scope)
#    or target/test-classes (runtime/test scope, e.g. androidx.test:monitor brought by Robolectric)
# 2) aidl: Java for src/main/aidl
#    aapt: R.java for the app package, the source package and every AAR package that has resources, + a resources apk
# 3) writes com/android/tools/test_config.properties (read by Robolectric) into target/test-classes
set -euo pipefail
BASE=$(cd "$1" && pwd); PKG=$2; SRCPKG=$3; T=$BASE/target; A=$T/aars
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
unz() { # <zip> <dest dir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -x 'META-INF/MANIFEST.MF' -d "$2"
  else (cd "$2" && jar xf "$1" && rm -f META-INF/MANIFEST.MF); fi
}

RES=(-S "$BASE/src/main/res"); PKGS=("$SRCPKG")
for scope in compile provided system runtime test; do
  case $scope in compile|provided|system) OUT=$T/classes ;; *) OUT=$T/test-classes ;; esac
  for aar in "$A/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}; stamp=$OUT/.aar-stamps/$(basename "$d")
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then rm -rf "$d"; unz "$aar" "$d"; fi
    if [ ! -f "$stamp" ] || [ "$aar" -nt "$stamp" ]; then
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$OUT"; done
      mkdir -p "${stamp%/*}"; touch "$stamp"
    fi
    if [ "$OUT" = "$T/classes" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      RES+=(-S "$d/res")
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

GEN=$T/generated-sources/r; rm -rf "$GEN"; mkdir -p "$GEN"
if [ -d "$BASE/src/main/aidl" ]; then
  command -v aidl >/dev/null || { echo "need: apt-get install aidl" >&2; exit 1; }
  find "$BASE/src/main/aidl" -name '*.aidl' -exec aidl -I"$BASE/src/main/aidl" -o"$GEN" {} \;
fi
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES[@]}" "${ASSETS[@]}" -I "$FW" \
  -J "$GEN" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
echo "aar-prep: R for $PKG + ${#PKGS[@]} AAR packages; resources apk $T/resources.ap_"
