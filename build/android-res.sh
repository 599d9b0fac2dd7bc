#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar, compiles the
# app's src/main/res with the libraries' res through Debian's aapt, compiles the libraries' R
# classes and writes Robolectric's test_config.properties. The committed R.java stays the app's R:
# every id it names must come out of aapt with the same value, or the build fails.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/gen" && mkdir -p "$T/aar/x" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"

unpack() { # $1 aar, $2 folder its classes go to
    local d="$T/aar/x/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    rm -f "$2/module-info.class"
}

res_dirs=() packages=()
for aar in "$T"/aar/main/*.aar; do
    unpack "$aar" "$T/classes"
    d="$T/aar/x/$(basename "$aar" .aar)"
    if [ -d "$d/res" ]; then
        # aapt v1 reads <id name="x"/> as an error; <item type="id"> means the same.
        { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
        res_dirs+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$T"/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I "$FRAMEWORK" -F "$T/resources.ap_" -m -J "$T/gen" \
    --extra-packages "$extra" --output-text-symbols "$T"

# The app's own R is the committed one; aapt's copy of it is left out.
find "$T/gen" -name R.java ! -path "*/com/prilevel/player/*" > "$T/gen/sources.txt"
javac -nowarn -d "$T/classes" @"$T/gen/sources.txt"

# Every entry of the committed R.java must hold the same id in aapt's table.
java_ids=$(awk '/class [a-z]+ \{/ {t=$5} /public static int/ {gsub(/[;=]/," "); print t, $4, $5}' \
    src/main/java/com/prilevel/player/R.java | sort)
missing=$(comm -23 <(echo "$java_ids") <(awk '{print $2, $3, $4}' "$T/R.txt" | sort))
if [ -n "$missing" ]; then
    echo "R.java ids that aapt did not give the same value:" >&2
    echo "$missing" >&2
    exit 1
fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.prilevel.player
EOF
