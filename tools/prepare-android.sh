#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that copy-dependencies left in target/aar-main
# and target/aar-test, puts their classes on the class paths, and links the resources with
# Debian's aapt into target/resources.ap_ and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/aapt
rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$gen" "$target/classes" "$target/test-classes"

res_dirs=()
packages=()
for kind in main test; do
  classes=$target/classes
  [[ $kind == test ]] && classes=$target/test-classes
  for aar in "$target/aar-$kind"/*.aar; do
    [[ -e $aar ]] || continue
    name=$(basename "$aar" .aar)
    # A test AAR that the main scope has already is unpacked once, for main.
    [[ $kind == test && -e $target/aar-main/$name.aar ]] && continue
    dir=$target/aar/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [[ -e $jar ]] && unzip -qo "$jar" -d "$classes"
    done
    [[ $kind == main ]] || continue
    if [[ -d $dir/res ]]; then
      # aapt v1 does not know aapt2's short form of an id.
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res_dirs+=(-S "$dir/res")
    fi
    if [[ -s $dir/R.txt ]]; then
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"

# The committed R.java is the app's R: every id it names must be the one aapt gave.
app_r=$gen/de/zaldero/wireguardtv/R.java
python3 - "$app_r" src/main/java/de/zaldero/wireguardtv/R.java <<'EOF'
import re, sys
def ids(path):
    found, kind = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
        if m and kind: found[kind + '.' + m.group(1)] = int(m.group(2), 16)
    return found
made, kept = ids(sys.argv[1]), ids(sys.argv[2])
wrong = [k for k in kept if k in made and made[k] != kept[k]]
if wrong:
    sys.exit('R.java ids not pinned in res/values/public.xml: ' + ', '.join(wrong))
EOF
rm -rf "$gen/de/zaldero/wireguardtv"
