#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes in target/classes, and links their resources and the app's with
# Debian's aapt2 into target/teletapia.ap_, with the libraries' R classes in
# target/generated-sources/r. The committed R.java stays the app's R: its ids are kept with
# --stable-ids, and the R.java that aapt2 writes for the app is dropped.
set -euo pipefail
cd "$(dirname "$0")/.."
raiz=$PWD
t=target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf $t/aar $t/res-zip $t/generated-sources/r
mkdir -p $t/aar $t/res-zip $t/classes $t/generated-sources/r $t/test-classes/com/android/tools

enlaces=()
paquetes=()
for aar in $t/aars/*.aar; do
    nombre=$(basename "$aar" .aar)
    dir=$t/aar/$nombre
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d $t/classes
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o $t/res-zip/$nombre.zip
        enlaces+=(-R $t/res-zip/$nombre.zip)
        paquetes+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

aapt2 compile --dir src/main/res -o $t/res-zip/app.zip

# One line a resource of R.java: "ec.roaklyn.teletapia:layout/activity_main = 0x7f0d001c".
awk '/static final class/ { tipo = $5 }
     /static int/ { nombre = $4; if (tipo == "style") gsub("_", ".", nombre)
                    sub(";", "", $6); print "ec.roaklyn.teletapia:" tipo "/" nombre " = " $6 }' \
    src/main/java/ec/roaklyn/teletapia/R.java > $t/ids-estables.txt

aapt2 link -o $t/teletapia.ap_ -I $framework --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay --extra-packages "$(IFS=:; echo "${paquetes[*]}")" \
    --stable-ids $t/ids-estables.txt --java $t/generated-sources/r \
    "${enlaces[@]}" -R $t/res-zip/app.zip
rm $t/generated-sources/r/ec/roaklyn/teletapia/R.java

# Robolectric reads the linked resources and the manifest from here.
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$raiz/src/main/AndroidManifest.xml
android_resource_apk=$raiz/$t/teletapia.ap_
android_custom_package=ec.roaklyn.teletapia
EOF
