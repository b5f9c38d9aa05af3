#!/usr/bin/env bash
# The AAR step of the build (run by Maven in generate-sources): Maven never puts an AAR's classes on a
# class path, so each AAR that the dependency plugin listed is unpacked here, its classes go to
# target/classes (test-only AARs to target/test-classes), and Debian's aapt makes R and the resource apk.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aars" "$t/generated-sources/r"
mkdir -p "$t/aars" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
packages=()
unpack() { # $1: the AAR, $2: where its classes go
    local dir="$t/aars/$(basename "$1" .aar)" jar
    unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ "$2" = "$t/classes" ]; then
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
    return 0
}
main=$(tr ':' '\n' < "$t/aars-main.txt")
for aar in $main; do unpack "$aar" "$t/classes"; done
for aar in $(tr ':' '\n' < "$t/aars-test.txt"); do
    grep -qxF "$aar" <<< "$main" || unpack "$aar" "$t/test-classes"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
