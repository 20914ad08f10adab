#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the aars in target/aars, their classes into
# target/classes, and compiles src/main/res with the aars' res/ through Debian's aapt
# into R.java (the app's package and each aar's) and target/resources.apk for Robolectric.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r
res=(-S ../src/main/res)
packages=()
for aar in aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../../$aar")
    (cd classes && jar xf "../$dir/classes.jar")
    if [ -f "$dir/R.txt" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.apk
