#!/bin/bash
# Links src/main/res with the AARs' resources into target/classes/resources.ap_ (Debian's aapt),
# unpacks the AARs' classes onto the class path and writes Robolectric's test_config.properties.
# Every resource the project defines keeps the numeric id that the given R.java holds (public.xml).
set -e
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
RJAVA=src/main/java/com/syvador/velograph_ii/R.java
# Up to date (outputs newer than res, manifest, R.java, AARs and this script): leave target/ as it
# is, so a second start does not rewrite what a running one reads.
OUT=$T/classes/com/android/tools/test_config.properties
if [ -f $OUT ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $RJAVA $T/aar tools/link-res.sh -newer $OUT | head -1)" ]; then exit 0; fi
rm -rf $T/aar-x $T/generated-sources/r $T/public-res $T/r-txt
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/public-res/values $T/r-txt

# The manifest with the build's placeholders filled in (aapt merges nothing).
sed 's/\${applicationId}/com.syvador.velograph_ii/g' src/main/AndroidManifest.xml > $T/AndroidManifest.xml

RES=(-S src/main/res)
PKGS=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/aar-x/$name
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

link() {
  aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml "${RES[@]}" "$@" \
    -I $FW -J $T/generated-sources/r -F $T/classes/resources.ap_ --extra-packages "$EXTRA"
}

# Pass 1: what is defined.
link --output-text-symbols $T/r-txt
# Pass 2: pin each name that the given R.java holds to its id there.
python3 - "$T/r-txt/R.txt" "$RJAVA" "$T/public-res/values/public.xml" <<'PY'
import re, sys, glob
rtxt, rjava, out = sys.argv[1:]
defined = set()
for line in open(rtxt):
    p = line.split()
    if len(p) >= 3 and p[0] == 'int': defined.add((p[1], p[2]))
styles = {}
for f in glob.glob('src/main/res/values*/*.xml'):
    for n in re.findall(r'<style\s+name="([^"]+)"', open(f, encoding='utf-8').read()):
        styles[n.replace('.', '_')] = n
given, kind = [], None
for line in open(rjava, encoding='utf-8'):
    m = re.search(r'class (\w+) \{', line)
    if m: kind = m.group(1); continue
    m = re.search(r'int (\w+) = (\d+);', line)
    # aapt 1 keeps type 0x01 for attr ("First type is not attr!"): nothing the code uses is there.
    # Every id is pinned, also those the code only sets with setId, so no other id takes its number.
    if m and (kind == 'id' or (kind, m.group(1)) in defined) and (int(m.group(2)) >> 16) & 0xff != 1: given.append((kind, m.group(1), int(m.group(2))))
with open(out, 'w') as w:
    w.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for kind, name, val in given:
        if kind == 'style' and name not in styles: continue
        xname = styles.get(name, name) if kind == 'style' else name
        if kind == 'id': w.write(f'  <item type="id" name="{xname}"/>\n')
        w.write(f'  <public type="{kind}" name="{xname}" id="0x{val:08x}"/>\n')
    w.write('</resources>\n')
PY
RES+=(-S $T/public-res)
link
rm -f $T/generated-sources/r/com/syvador/velograph_ii/R.java
# The pom's compiler excludes of androidx/{fragment,recyclerview}/R.java match these linked ones too: compile
# the linked ones here, beside the AARs' classes (RecyclerView needs androidx.recyclerview.R).
for f in $T/generated-sources/r/androidx/{fragment,recyclerview}/R.java; do
  if [ -f "$f" ]; then javac -nowarn -d $T/classes "$f"; fi
done

mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/classes/resources.ap_
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_custom_package=com.syvador.velograph_ii
PROPS
