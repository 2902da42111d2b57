#!/usr/bin/env bash
# R and the resource package from Debian's aapt over src/main/res and the AARs' res/; the native
# stand-ins (stubs/native/X.c -> target/native/libX.so); Robolectric's test_config.properties.
set -euo pipefail
root=$1 aars=$2 target=$3
mkdir -p "$target/generated-sources/r" "$target/native" "$target/test-classes/com/android/tools"
res=()
for d in "$aars"/*/res; do [ -d "$d" ] && res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" "${res[@]}" \
  --extra-packages "$(sort -u "$aars/packages.txt" | grep -vx cn.zenrorel.lib.call | paste -sd:)" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for c in "$root"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/lib$(basename "$c" .c).so" "$c"
done
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=cn.zenrorel.lib.call
PROPS
