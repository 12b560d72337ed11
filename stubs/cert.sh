#!/bin/bash
# cert.sh KEYSTORE: makes the stand-ins' self-signed certificate for every name in stubs/hosts. The same
# PKCS12 file is the stand-in server's key store and the test JVM's trust store (see pom.xml argLine).
set -euo pipefail
OUT=$1; HOSTS="$(dirname "$0")/hosts"
[ -f "$OUT" ] && [ "$OUT" -nt "$HOSTS" ] && exit 0
SAN=$(awk '!/^#/ && NF>1 {printf "%sdns:%s", (n++ ? "," : ""), $2}' "$HOSTS"),ip:127.0.0.1
rm -f "$OUT"; mkdir -p "$(dirname "$OUT")"
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
  -ext "SAN=$SAN" -keystore "$OUT" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
