#!/usr/bin/env bash
# Unpacks the support library AARs (their classes onto the class paths, their res/ for aapt),
# then generates R for the app and each library package, and the binary resource package
# that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
out="${1:-target}"
unpack() { # aar-files-dir class-dir
  for f in "$out/$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$out/aars/$(basename "$f" .aar)"
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out/$2" -x 'META-INF/*'
    fi
  done
}
mkdir -p "$out/classes" "$out/test-classes"
unpack aar-files classes
unpack test-aar-files test-classes
args=(-S src/main/res)
pkgs=()
for f in "$out"/aar-files/*.aar; do
  d="$out/aars/$(basename "$f" .aar)"
  [ -d "$d/res" ] && args+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
