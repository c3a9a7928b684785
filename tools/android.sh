#!/usr/bin/env bash
# Called by the Maven build with the path of every AAR it resolved: unpacks each
# AAR's classes into target/classes, and links the AARs' resources with the
# plug-in's (src/main/res) and the test app's (src/test) into target/app.apk,
# writing their R classes to target/generated-sources/r.
set -e
root=$PWD out=$PWD/target/android
rm -rf "$out" target/generated-sources/r
mkdir -p "$out/flat" target/classes target/generated-sources/r
packages=
for aar in "$@"; do
    dir=$out/$(basename "$aar" .aar)
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd target/classes && jar xf "$dir/classes.jar")
    [ -d "$dir/res" ] || continue
    # framework-res.apk is API 29: leave out what later APIs add.
    rm -rf "$dir"/res/*-v3[0-9]*
    grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i '/android:lStar/d'
    aapt2 compile --dir "$dir/res" -o "$out/flat/$(basename "$dir").zip"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.lifecycle.viewmodel.savedstate's R is in src/main/java.
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.lifecycle.viewmodel.savedstate ]; then
        packages=$packages${packages:+:}$package
    fi
done
for res in src/main/res src/test/res; do
    aapt2 compile --dir "$res" -o "$out/flat/$(echo "$res" | tr / _).zip"
done
links=()
for flat in "$out"/flat/*.zip; do links+=(-R "$flat"); done
aapt2 link -o target/app.apk -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/test/AndroidManifest.xml --auto-add-overlay \
    --java target/generated-sources/r --extra-packages "$packages" "${links[@]}"
