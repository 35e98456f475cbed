#!/usr/bin/env bash
# Packages the app's Android resources the way the Android build would, with Debian's aapt (v1),
# for Robolectric. Run by Maven (generate-sources) from the project folder, after the AAR
# libraries were copied to target/aar. It unpacks each AAR, puts its classes.jar contents into
# target/classes, rewrites the newer `<id name>` syntax aapt v1 can't read, links the app's and
# the libraries' resources against framework-res.apk plus a tiny "android" package that adds
# android:lStar (API 31), and writes target/resources.apk. aapt's R for the app is dropped (the
# hand-written R.java stays); the libraries' R classes are compiled into target/classes.
set -euo pipefail
T=target
rm -rf "$T/aar-x" "$T/gen" "$T/lstar"
mkdir -p "$T/aar-x" "$T/gen" "$T/classes" "$T/lstar/res/values"

res=(); pkgs=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
grep -rlZ '<id name=' "$T/aar-x" --include='*.xml' | xargs -0r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
cat > "$T/lstar/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar/lstar.apk"

# aapt v1 prints about 70 harmless "beyond type entryCount" warnings on the library resources.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$T/lstar/lstar.apk" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/gen" -F "$T/resources.apk" > "$T/aapt.log" 2>&1 \
  || { grep -v 'beyond type entryCount' "$T/aapt.log" >&2; exit 1; }
rm -f "$T/gen/com/talrovel/intercom/R.java"
find "$T/gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$T/classes"
