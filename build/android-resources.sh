#!/usr/bin/env bash
# Called by the Maven build (antrun). "main": unpacks the support library's AARs, puts their classes
# into target/classes and runs aapt for R.java and the resource APK. "test": puts the test-scope
# AARs' classes (androidx.test) into target/test-classes.
set -euo pipefail
kind=$1
target=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar folder, classes destination
  local aar name dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [[ -e $aar ]] || continue
    name=$(basename "$aar" .aar)
    dir="$1/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [[ -e $jar ]] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
    done
  done
  return 0
}

if [[ $kind == test ]]; then
  unpack "$target/aars/test" "$target/test-classes"
  exit 0
fi

if ! command -v aapt >/dev/null || [[ ! -f $framework ]]; then
  echo "android-resources: installing aapt and android-framework-res from Debian"
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi

unpack "$target/aars/main" "$target/classes"
args=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aars/main/*/; do
  [[ -d $dir/res ]] && args+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [[ -n $pkg ]] && packages+=("$pkg")
done
[[ -d $base/src/main/assets ]] && args+=(-A "$base/src/main/assets")
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${args[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"
