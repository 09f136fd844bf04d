#!/bin/sh
# Makes the stand-in server's self-signed key for its https host names, once:
# target/standin.p12 is the server's key store and the app JVM's trust store.
set -e
KS=target/standin.p12
[ -f "$KS" ] && exit 0
mkdir -p target
keytool -genkeypair -noprompt -storetype PKCS12 -keystore "$KS" -storepass standin -keypass standin \
  -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in server" \
  -ext "SAN=dns:www.googleapis.com,dns:www.youtube.com,dns:redirector.googlevideo.com,dns:i.ytimg.com,dns:localhost"
