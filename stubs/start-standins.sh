#!/usr/bin/env bash
# Starts the three stand-ins of stubs/servers in the background, for the start (README): the merchant API on
# 127.0.0.1:8781, the card reader on :8782 and the payment gateway (HTTPS, its certificate made once) on :8783.
# State and logs go to standins/, which later runs reuse, so a refund finds an earlier run's sale.
set -e
cd "$(dirname "$0")/.."
mkdir -p standins
[ -f standins/gateway.p12 ] || keytool -genkeypair -alias gateway -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1,dns:localhost -storetype PKCS12 \
  -keystore standins/gateway.p12 -storepass changeit >/dev/null 2>&1
nohup java stubs/servers/GatewayStandIn.java 8783 standins/gateway.p12 changeit standins/gateway-state.txt > standins/gateway.log 2>&1 &
nohup java stubs/servers/ReaderStandIn.java 8782 > standins/reader.log 2>&1 &
nohup java stubs/servers/MerchantApiStandIn.java 8781 standins/merchant-state.txt https://127.0.0.1:8783/ > standins/merchant.log 2>&1 &
echo "stand-ins starting: merchant API :8781, reader :8782, gateway :8783 (logs in standins/)"
