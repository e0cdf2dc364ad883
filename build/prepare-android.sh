#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the AARs that Maven copied to target/aar on
# the class paths, writes androidx.core's R from its R.txt and compiles the manifest into the
# resource apk that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd target
mkdir -p classes test-classes generated-sources/androidx/androidx/core
for aar in core monitor; do
    mkdir -p "aar/$aar"
    (cd "aar/$aar" && jar xf "../$aar.aar" classes.jar R.txt)
done
(cd classes && jar xf ../aar/core/classes.jar)
(cd test-classes && jar xf ../aar/monitor/classes.jar)

# R.txt gives every id as 0; View.setTag needs real, distinct application ids.
awk 'BEGIN { print "package androidx.core;\n\npublic final class R {" }
    $2 != type { if (type) print "    }"; type = $2; t++; n = 0
                 print "    public static final class " type " {" }
    $1 == "int" && $2 != "styleable" { printf "        public static int %s = 0x7f%02x%04x;\n", $3, t, n++; next }
    $1 == "int[]" { print "        public static int[] " $3 " = new int[0];"; next }
    { print "        public static int " $3 " = " $4 ";" }
    END { print "    }\n}" }' aar/core/R.txt > generated-sources/androidx/androidx/core/R.java

# Debian's framework-res is API 29, older than the "microphone" foreground service type (API 30):
# only the copy that aapt compiles goes without it.
mkdir -p manifest
sed 's/android:foregroundServiceType="microphone"//' ../src/main/AndroidManifest.xml > manifest/AndroidManifest.xml
aapt package -f -M manifest/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -F app.ap_
