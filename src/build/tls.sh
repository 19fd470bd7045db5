#!/bin/sh
# Makes a self-signed server key pair for the stand-in server's hosts (stubs/hosts) and a JKS trust store
# that trusts it. Made at build time, never committed.
# Usage: tls.sh <outdir>   (uses keytool from the JDK running Maven: pass it as $KEYTOOL or have it on PATH)
set -eu
OUT=$1
KEYTOOL=${KEYTOOL:-keytool}
mkdir -p "$OUT"
rm -f "$OUT/server.p12" "$OUT/server.crt" "$OUT/truststore.jks"
"$KEYTOOL" -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=sat-images.example" -ext "SAN=dns:sat-images.example,dns:sat-server.example,dns:satellite-service.example,dns:reports.example,dns:questions.example,dns:localhost,ip:127.0.0.1" \
  -storetype PKCS12 -keystore "$OUT/server.p12" -storepass changeit -keypass changeit
"$KEYTOOL" -exportcert -rfc -alias server -keystore "$OUT/server.p12" -storepass changeit -file "$OUT/server.crt"
"$KEYTOOL" -importcert -noprompt -alias sat-images -file "$OUT/server.crt" \
  -storetype JKS -keystore "$OUT/truststore.jks" -storepass changeit
