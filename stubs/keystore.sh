#!/usr/bin/env bash
# Makes the stub server's self-signed https key (once), valid for every https host the app names.
# The JVM that runs the app trusts it through -Djavax.net.ssl.trustStore.
set -e
[ -f "$1" ] && exit 0
keytool -genkeypair -keystore "$1" -storepass changeit -keypass changeit -alias stub -keyalg RSA -keysize 2048 \
  -validity 3650 -dname CN=stub.example \
  -ext SAN=dns:api.example,dns:api.sales-app.example,dns:api.sales.example,dns:sales-api.example,dns:sapp.sales.example,dns:localhost
