#!/usr/bin/env bash
# Makes the stub server's self-signed https key (once), valid for every https host the app names.
# The JVM that runs the app trusts it through -Djavax.net.ssl.trustStore.
set -e
[ -f "$1" ] && exit 0
keytool -genkeypair -keystore "$1" -storepass changeit -keypass changeit -alias stub -keyalg RSA -keysize 2048 \
  -validity 3650 -dname CN=stub.example \
  -ext SAN=dns:api.backend.example,dns:api.example,dns:api.sales-app.example,dns:api.sales.example,dns:api.service.example,dns:api.shop.example,dns:app-server.example,dns:app.example,dns:sales-api.example,dns:sapp.api.example,dns:sapp.carsales.example,dns:sapp.carservice.example,dns:sapp.example,dns:sapp.sales-backend.example,dns:sapp.salesapp.example,dns:sapp.service.example,dns:sapp.sales.example,dns:chat.example,dns:up.qiniu.com,dns:localhost
