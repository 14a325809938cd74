#!/bin/bash
# Run by Maven in generate-sources (see pom.xml): puts the AARs' classes on the class paths, then builds
# src/main/res with the libraries' resources through Debian's aapt into R sources (the app's and each
# library's package), target/resources.ap_ and the config that tells Robolectric where they are.
set -euo pipefail
FRAMEWORK=$1
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/robolectric-config/com/android/tools"

unpack() { # unpack AAR DEST: the AAR's classes.jar and libs/*.jar into DEST
  local dir=$T/aar/x/$(basename "$1" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA'
  done
  return 0
}
for kind in main:classes test:test-classes; do # stamps inside the class folders: gone when they are
  stamp=$T/${kind#*:}/.aars-unpacked
  if [ ! -f "$stamp" ] || [ -n "$(find "$T/aar/${kind%:*}" -newer "$stamp" -name '*.aar')" ]; then
    for aar in "$T"/aar/${kind%:*}/*.aar; do unpack "$aar" "$T/${kind#*:}"; done
    touch "$stamp"
  fi
done

# Nothing to redo when no resource, the manifest or an AAR changed since the last run.
if [ -f "$T/resources.ap_" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml "$T/classes/.aars-unpacked" -newer "$T/resources.ap_")" ]; then
  exit 0
fi

# Library resources, rewritten where aapt 1 (framework API 29) reads them otherwise.
rm -rf "$T/lib-res" && mkdir -p "$T/lib-res"
first=() rest=() packages=()
for aar in "$T"/aar/main/*.aar; do
  name=$(basename "$aar" .aar) dir=$T/aar/x/$(basename "$aar" .aar)
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  cp -r "$dir/res" "$T/lib-res/$name"
  find "$T/lib-res/$name" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
  find "$T/lib-res/$name" -name '*.xml' -path '*/values*' -exec perl -0pi -e '
    s/<id name=("[^"]*")\s*\/>/<item type="id" name=$1\/>/g;
    s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g;
    s/<dimen name=("[^"]*")>([0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name=$1>$2<\/item>/g;
    s/\@android:color\/system_[a-z_0-9]+/#FF808080/g' {} +
  find "$T/lib-res/$name" -name '*.xml' -exec perl -0pi -e 's/\s+android:lStar="[^"]*"//g' {} +
  find "$T/lib-res/$name" -name '*.xml' -path '*/layout*' -exec perl -0pi -e 's/"\@id\//"\@+id\//g' {} +
  case $name in material-*|zxing-android-embedded-*) first+=(-S "$T/lib-res/$name");; *) rest+=(-S "$T/lib-res/$name");; esac
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -S src/main/res "${first[@]}" "${rest[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"

cat > "$T/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.priretor.salesapp
PROPS
