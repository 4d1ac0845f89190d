#!/bin/sh
# Makes the loopback web server's self-signed certificate (stub-keystore.p12, key + certificate) and the
# trust store the tests' JVM trusts it through (stub-truststore.p12). SANs: every host in ./hosts.
# Run again after adding a host to ./hosts.
set -e
cd "$(dirname "$0")"
SAN=$(awk '!/^#/ && NF>=2 {for (i=2;i<=NF;i++) printf "dns:%s,", $i}' hosts)ip:127.0.0.1
rm -f stub-keystore.p12 stub-truststore.p12 stub.crt
keytool -genkeypair -alias stubweb -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=StubWeb loopback" \
	-ext "SAN=$SAN" -ext "EKU=serverAuth" -storetype PKCS12 -keystore stub-keystore.p12 \
	-storepass changeit -keypass changeit
keytool -exportcert -alias stubweb -keystore stub-keystore.p12 -storepass changeit -file stub.crt
keytool -importcert -noprompt -alias stubweb -file stub.crt -storetype PKCS12 -keystore stub-truststore.p12 \
	-storepass changeit
rm -f stub.crt
