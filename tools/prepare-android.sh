#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the classpath, writes each
# library's R class from the R.txt in its AAR, compiles the app's resources with Debian's aapt for
# Robolectric, and makes the self-signed certificate of the cloud API stand-in.
set -euo pipefail
framework_res="$1"
target="$PWD/target"
mkdir -p "$target/classes" "$target/generated-sources/aar-r" "$target/test-classes/com/android/tools" "$target/stub-certs"

for aar in "$target"/aars/*.aar; do
  work="$target/aar-unpacked/$(basename "$aar" .aar)"
  rm -rf "$work" && mkdir -p "$work"
  unzip -q -o "$aar" classes.jar R.txt AndroidManifest.xml -d "$work" 2>/dev/null || true
  [ -f "$work/classes.jar" ] && unzip -q -o "$work/classes.jar" -x 'META-INF/*' -d "$target/classes"
  if [ -s "$work/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)
    out="$target/generated-sources/aar-r/${pkg//.//}"
    mkdir -p "$out"
    sort -k2,2 -s "$work/R.txt" | awk -v pkg="$pkg" '
      BEGIN { print "package " pkg ";\n\npublic final class R {"; type = "" }
      {
        if ($2 != type) { if (type != "") print "    }"; type = $2; print "    public static final class " type " {" }
        if ($1 == "int[]") { value = $0; sub(/^[^{]*/, "", value); print "        public static int[] " $3 " = " value ";" }
        else print "        public static int " $3 " = " $4 ";"
      }
      END { if (type != "") print "    }"; print "}" }' > "$out/R.java"
  fi
done

aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I "$framework_res" -F "$target/app.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=net.garrerel.tevolve.app
PROPS

certs="$target/stub-certs"
if [ ! -f "$certs/truststore.p12" ]; then
  keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$certs/keystore.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit
  keytool -exportcert -alias localhost -keystore "$certs/keystore.p12" -storepass changeit -file "$certs/localhost.cer"
  keytool -importcert -noprompt -alias localhost -file "$certs/localhost.cer" -keystore "$certs/truststore.p12" \
    -storetype PKCS12 -storepass changeit
fi
