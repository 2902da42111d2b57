#!/usr/bin/env bash
# Unzips each AAR in aars/ to aar/<name>/, merges its classes into classes/ and fixes its res/ for
# Debian's aapt (API-29 framework): <id name> items, and android: attributes that API 29 lacks.
set -euo pipefail
rm -rf aar && mkdir -p aar classes
: > aar/packages.txt
for f in aars/*.aar; do
  n=$(basename "$f" .aar)
  unzip -q -o "$f" -d "aar/$n"
  for j in "aar/$n/classes.jar" aar/"$n"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d classes -x 'META-INF/*'
  done
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$n/AndroidManifest.xml" | head -1 >> aar/packages.txt
  if [ -d "aar/$n/res" ]; then
    find "aar/$n/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r perl -0pi -e '
      s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/<item name="android:(lStar|windowSplashScreen\w*)"[^>]*>.*?<\/item>//gs;
      s/<attr name="android:(lStar|windowSplashScreen\w*)"\s*\/>/<attr name="android_$1" format="reference|float|color|boolean|dimension"\/>/g;'
  fi
done
