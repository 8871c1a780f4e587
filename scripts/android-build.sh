#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that the dependency plugin copied
# and, for the main build, links the app's and the libraries' resources with Debian's aapt
# into R.java and target/resources.ap_ (read by Robolectric through test_config.properties).
# Usage: android-build.sh main|test  (run by pom.xml from the project folder)
set -euo pipefail
target=target

if [ "$1" = test ]; then
    mkdir -p "$target/aar-test"
    # Test-only AARs (androidx.test) bring classes and no resources the app links.
    for aar in "$target"/aars-test/*.aar; do
        [ -e "$target/aars/$(basename "$aar")" ] && continue
        dir=$target/aar-test/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        unzip -qo "$dir/classes.jar" -d "$target/test-classes"
    done
    exit 0
fi

res_args=()
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 takes no <id name=.../> tag in values.xml.
        find "$dir/res" -name 'values*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
done

aapt package -f -m --auto-add-overlay --min-sdk-version 28 --target-sdk-version 33 \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.activity
