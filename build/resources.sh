#!/usr/bin/env bash
# Run by the pom (generate-sources). Unpacks the androidx AARs that it copied into target/aar, puts
# their classes on the main and test class paths, then runs Debian's aapt once over the app's and
# the libraries' resources: one id table for the app and every library R class, and the resource apk
# that Robolectric reads. The app's R.java is kept by hand in src/main/java, so aapt's copy of it is
# not compiled.
set -euo pipefail
t=target
w=$t/res-work
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $w
mkdir -p $w/gen $t/classes $t/test-classes
res=()
packages=()
for kind in main test; do
    classes=$t/classes
    [ $kind = test ] && classes=$t/test-classes
    for aar in $t/aar/$kind/*.aar; do
        d=$w/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $classes
        done
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        if [ -d "$d/res" ]; then
            # aapt v1 does not know the short <id name="x"/> form.
            find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res+=(-S "$d/res")
        fi
    done
done

# API 29's framework lacks android:lStar (API 31), which core's styleables use: a package of its
# own defines it at its real id.
mkdir -p $w/lstar/res/values
echo '<manifest package="android"/>' > $w/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > $w/lstar/res/values/attrs.xml
aapt package -f -x -M $w/lstar/AndroidManifest.xml -S $w/lstar/res -F $w/lstar.apk

# aapt warns at each use of lStar, whose id lies past the framework's attr table; those lines are dropped.
{ aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $framework -I $w/lstar.apk -J $w/gen -F $t/resources.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" 2>&1 1>&3 | { grep -v 'beyond type entryCount' >&2 || true; }; } 3>&1
rm $w/gen/com/example/tipsporttv/R.java
javac -nowarn -d $t/classes $(find $w/gen -name R.java)

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.example.tipsporttv
EOF
