#!/bin/bash
# Unpacks the AARs that Maven copied: their classes.jar onto the class path (main ones into
# target/classes, test ones into target/aar-test-classes), then runs Debian's aapt once over the app's
# and the AARs' resources: R classes for every package, and target/resources.ap_ (with src/main/assets) for Robolectric.
# androidx.core's resources repeat support-compat's, so it is only named as an extra package.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p $T/classes $T/aar-test-classes $T/generated-sources/r
RES=(-S src/main/res)
PKGS=yzy.cc:com.l1512.frame.enter:androidx.core
for kind in main test; do
  dest=$T/classes; [ $kind = test ] && dest=$T/aar-test-classes
  for f in $T/aar-files/$kind/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    if [ ! -d "$d" ]; then mkdir -p "$d" && (cd "$d" && unzip -qo "$f"); fi
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $dest; fi
    if [ $kind = main ] && [ -d "$d/res" ] && [[ "$d" != */androidx.core.* ]]; then
      RES+=(-S "$d/res")
      PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
  done
done
rm -rf $T/classes/META-INF $T/aar-test-classes/META-INF
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${RES[@]}" \
  -A src/main/assets --auto-add-overlay --extra-packages "$PKGS" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
