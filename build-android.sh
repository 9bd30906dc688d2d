#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs and jars that
# maven-dependency-plugin copied to target/androidx into target/classes, makes the R
# classes and the resource APK with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar" "$T/generated-r" && mkdir -p "$T/aar" "$T/generated-r" "$T/classes" "$T/test-classes/com/android/tools"
packages=() res=()
unpack() { unzip -qo "$1" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 'module-info.class'; }
for jar in "$T"/androidx/*.jar; do unpack "$jar"; done
for aar in "$T"/androidx/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unpack "$d/classes.jar"
    for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unpack "$jar"; done
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    if [ -d "$d/res" ]; then
        # aapt 1 knows neither the short <id name=".."/> form nor API 31's android:lStar
        find "$d/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"/d' {} +
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-r" -F "$T/resources.ap_"
# androidx.core reads android:lStar's index; with that attribute gone, lStar's own serves
find "$T/generated-r" -name R.java -exec sed -i -E \
    's/(public static final int ColorStateListItem_lStar=([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar=\2;/' {} +
# Robolectric's androidx.test:monitor is an AAR as well: its classes go to the tests
for aar in "$T"/androidx-test/*.aar; do
    unzip -qo "$aar" classes.jar -d "$T/aar/test" && unzip -qo "$T/aar/test/classes.jar" -d "$T/test-classes" -x 'META-INF/*'
done
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/generated-r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.example.negbu
PROPS
