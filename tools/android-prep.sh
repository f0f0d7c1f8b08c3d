#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources).
#   $1 = ${project.basedir}   $2 = ${project.build.directory}   $3 = app package
# Inputs written earlier by maven-dependency-plugin:
#   target/android/aars-main.txt / aars-test.txt   (':'-separated .aar paths, Maven resolution order)
#   target/android/kotlin-parcelize-compiler.jar
# Produces:
#   target/classes/...            classes.jar (+ libs/*.jar) of every compile/runtime AAR, and compiled R classes
#   target/test-classes/...       classes of test-only AARs, com/android/tools/test_config.properties
#   target/android/resources.ap_  aapt-compiled resources apk (what Robolectric's binary mode loads)
#   target/android/kotlin-parcelize-compiler-unshaded.jar
set -euo pipefail
trap 'echo "android-prep.sh: failed at line $LINENO: $BASH_COMMAND" >&2' ERR
BASE=$1; OUT=$2; PKG=$3
AND=$OUT/android
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
# Debian's aapt v1 and the framework resources it links against: installed here when missing,
# so that a fresh machine builds with the README's one command.
if ! command -v "$AAPT" >/dev/null || [ ! -f "$FRAMEWORK" ] || ! command -v unzip >/dev/null; then
  echo "android-prep: installing aapt, android-framework-res and unzip" >&2
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >&2
fi

MAIN_AARS=$(tr ':' '\n' < "$AND/aars-main.txt" | sed '/^$/d')
TEST_AARS=$(tr ':' '\n' < "$AND/aars-test.txt" | sed '/^$/d' | grep -vxF -f <(echo "$MAIN_AARS") || true)

# Skip everything if nothing changed since the last run (stamp over all inputs).
STAMP=$( { echo "$MAIN_AARS"; echo "$TEST_AARS"; cat "$0" "$BASE/tools/Relocate.java";
           find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" $(ls -d "$BASE/src/main/assets" 2>/dev/null) -type f | sort | xargs -r md5sum; } | md5sum | cut -d' ' -f1)
if [ -f "$AND/stamp" ] && [ "$(cat "$AND/stamp")" = "$STAMP" ] && [ -f "$OUT/classes/.android-prep-done" ]; then
  exit 0
fi
# Inputs changed: start from empty class dirs, or classes of an older AAR version that are
# gone from the new one would stay first on the class path (seen: NoSuchFieldError
# mInternalScopeRef after lifecycle 2.5.1 -> 2.6.2). kotlinc recompiles everything anyway.
rm -rf "$AND/aar" "$AND/r-src" "$AND/resources.ap_" "$OUT/classes" "$OUT/test-classes"
mkdir -p "$AND/aar" "$AND/r-src" "$OUT/classes" "$OUT/test-classes/com/android/tools"

extract_classes() { # $1 = unpacked aar dir, $2 = destination classes dir
  local jar
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qq -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' \
      > "$AND/unzip.log" 2>&1 || { cat "$AND/unzip.log" >&2; return 1; }
  done
}

# aapt v1 rejects two aapt2-only spellings found in AndroidX AARs; rewrite them to the
# equivalent aapt v1 form (no change of meaning):
#  - <id name="x"/>                                  -> <item type="id" name="x"/>
#  - <attr format="float" name="android:alpha"/> in a declare-styleable (re-declares a
#    framework attr: "Attribute android:alpha has already been defined") -> drop format
sanitize_res() {
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
    s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
    s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g;
  '
  #  - "@id/x" referring to an id that is first declared further down the same layout
  #    (aapt2 resolves forward references, aapt v1 does not) -> "@+id/x"
  find "$1" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
}

RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for aar in $MAIN_AARS; do
  d="$AND/aar/$(basename "$aar" .aar)"
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  extract_classes "$d" "$OUT/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then sanitize_res "$d/res"; RES_ARGS+=(-S "$d/res"); fi
  # a library needs an R class when it declares resources (non-empty R.txt)
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
for aar in $TEST_AARS; do
  d="$AND/aar/$(basename "$aar" .aar)"
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  extract_classes "$d" "$OUT/test-classes"
done

ASSETS="$BASE/src/main/assets"; mkdir -p "$AND/empty-assets"; [ -d "$ASSETS" ] || ASSETS="$AND/empty-assets"
EXTRA=$(IFS=:; echo "${PKGS[*]-}")
"$AAPT" package -f --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" -A "$ASSETS" \
  -I "$FRAMEWORK" -m -J "$AND/r-src" --custom-package "$PKG" ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$AND/resources.ap_"

# R classes: compiled straight into target/classes (kotlinc then sees them as binaries)
find "$AND/r-src" -name R.java > "$AND/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 8 -d "$OUT/classes" @"$AND/r-sources.txt" 2> "$AND/javac-r.log" \
  || { cat "$AND/javac-r.log" >&2; exit 1; }

# Kotlin parcelize compiler plugin, with the embeddable-compiler relocation undone
java "$BASE/tools/Relocate.java" "$AND/kotlin-parcelize-compiler.jar" "$AND/kotlin-parcelize-compiler-unshaded.jar"

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$AND/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$ASSETS
android_custom_package=$PKG
PROPS
touch "$OUT/classes/.android-prep-done"
echo "$STAMP" > "$AND/stamp"
