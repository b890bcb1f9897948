#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AARs' classes onto the class paths and
# links the app's and the libraries' resources with Debian's aapt.
#   scripts/link-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
rdir=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes" "$target/aar"
rm -rf "$rdir"
mkdir -p "$rdir"

res_args=()
packages=()
unpack() { # <aar> <classes dir>
    local aar=$1 out=$target/aar/$(basename "$1" .aar)
    rm -rf "$out"
    unzip -q -o "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
        # aapt1 can't read a few aapt2-era constructs; mend them in the unpacked copy.
        find "$out/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="android:([^"]*)"#<attr name="android:\1"#g' \
            -e 's#<attr name="android:([^"]*)" format="[^"]*"#<attr name="android:\1"#g' {} +
        find "$out/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$out/res")
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    fi
}
for aar in "$target"/aars/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/test-aars/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$root/src/main/res" "${res_args[@]}" -J "$rdir" --extra-packages "$extra" \
    -F "$target/praeco.ap_"

# The app's own R.java in src/main/java stays; aapt's copy must agree with it, and is then dropped.
generated=$rdir/net/ixnotix/praeco/R.java
python3 - "$root/src/main/java/net/ixnotix/praeco/R.java" "$generated" <<'EOF'
import re, sys
def ids(path):
    out, cls = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'int (\w+) ?= ?(0x[0-9a-f]+);', line)
        if m: out[cls + '.' + m.group(1)] = m.group(2)
    return out
given, linked = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f'{k}: R.java {v}, linked {linked.get(k)}' for k, v in given.items() if k in linked and linked[k] != v]
if bad:
    sys.exit('resource ids differ from R.java:\n' + '\n'.join(bad))
EOF
rm "$generated"
