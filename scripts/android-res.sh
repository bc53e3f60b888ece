#!/usr/bin/env bash
# Build step (maven-antrun, generate-sources): unpacks the AARs that maven-dependency-plugin copied
# into target/aars (target/test-aars), puts their classes on the class path, and runs Debian's aapt
# on the app's and the libraries' resources to make R.java and target/resources.ap_.
set -euo pipefail
package="$1"
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aar-ids/values"

unpack() { # aar, classes folder
  local dir="$t/aar/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}

res_args=()
packages=()
for aar in "$t"/aars/*.aar; do
  unpack "$aar" "$t/classes"
  dir="$t/aar/$(basename "$aar" .aar)"
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    # Old aapt reads neither <id name=".."/> nor format= on android: attributes.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" \(name="android:[^"]*"\)/<attr \1/g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$t"/test-aars/*.aar; do
  [ -f "$aar" ] && unpack "$aar" "$t/test-classes"
done

# Every @id/ that the libraries' layouts refer to, declared once.
{
  echo '<resources>'
  grep -rhoE '@id/[A-Za-z0-9_]+' "$t"/aar/*/res 2>/dev/null | sort -u | sed 's#@id/\(.*\)#<item type="id" name="\1"/>#'
  echo '</resources>'
} > "$t/aar-ids/values/ids.xml"

# The assets: the app's own, and what the pages load from the npm packages.
[ -d node_modules/hanzi-writer-data ] || npm ci --no-audit --no-fund
rm -rf "$t/apk"
mkdir -p "$t/apk"
cp -r src/main/assets "$t/apk/assets"
node scripts/page-assets.js "$t/apk/assets"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" -S "$t/aar-ids" \
  --custom-package "$package" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# aapt takes ASCII file names only: the assets go in here (mp3 stored, for openFd), their names
# flagged as UTF-8 by Python's zipfile, as Robolectric reads names without the flag as ISO-8859-1.
python3 - "$t/resources.ap_" "$t/apk" <<'EOF'
import os, sys, zipfile
with zipfile.ZipFile(sys.argv[1], 'a') as apk:
    for folder, _, files in os.walk(os.path.join(sys.argv[2], 'assets')):
        for name in sorted(files):
            path = os.path.join(folder, name)
            apk.write(path, os.path.relpath(path, sys.argv[2]),
                      zipfile.ZIP_STORED if name.endswith('.mp3') else zipfile.ZIP_DEFLATED)
EOF
