#!/usr/bin/env bash
# Makes the backend stand-in's own certificate, for the host names it answers, and a trust store
# holding it that the app's JVM is pointed at; both are kept once made.
# Usage: certificate.sh <folder> <password> "<host> <host> ..."
set -e
dir=$1 pass=$2 hosts=$3
[ -f "$dir/truststore.p12" ] && exit 0
san=$(printf 'dns:%s,' $hosts)
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=backend stand-in" \
  -ext "SAN=${san%,}" -keystore "$dir/standin.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass"
keytool -exportcert -alias standin -keystore "$dir/standin.p12" -storepass "$pass" -file "$dir/standin.crt"
keytool -importcert -noprompt -alias standin -file "$dir/standin.crt" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass "$pass"
