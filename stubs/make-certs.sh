#!/usr/bin/env bash
# Makes the test PKI of the cloud stand-in (stubs/cloud/standin/CloudStandIn.java): one CA of
# "Example Vendor", a TLS certificate from it whose subject and names are the environment hosts of
# MSTCentralManager (one certificate: the stand-in then needs no SNI), and
#  - src/main/res/raw/client_*_ca_cert.bks: the BKS trust stores MistNVWebSocketManager loads, holding
#    the CA under the alias MistNVWebSocketClient.evaluateTrust reads, with the store password it names;
#  - stubs/cloud-standin.p12: the stand-in's key store (password "standin") with that certificate.
# Run from anywhere: bash stubs/make-certs.sh (needs keytool and bcprov-jdk18on 1.80 in ~/.m2).
set -euo pipefail
cd "$(dirname "$0")/.."
BCPROV="$HOME/.m2/repository/org/bouncycastle/bcprov-jdk18on/1.80/bcprov-jdk18on-1.80.jar"
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT
KEY="-keyalg EC -groupname secp256r1 -validity 7300"

keytool -genkeypair -keystore "$TMP/ca.p12" -storepass standin -alias ca $KEY -ext bc:c \
    -dname "CN=Example Vendor Cloud Stand-in CA, O=Example Vendor"
keytool -exportcert -rfc -keystore "$TMP/ca.p12" -storepass standin -alias ca -file "$TMP/ca.pem"

HOSTS="ws-p.example ws-s.example ws-g.example ws-g2.example ws-d.example ws-k.example ws-e.example ws-m.example"
rm -f stubs/cloud-standin.p12
keytool -importcert -noprompt -keystore stubs/cloud-standin.p12 -storepass standin -alias ca -file "$TMP/ca.pem"
keytool -genkeypair -keystore stubs/cloud-standin.p12 -storepass standin -alias cloud $KEY \
    -dname "$(printf 'CN=%s, ' $HOSTS)O=Example Vendor"
keytool -certreq -keystore stubs/cloud-standin.p12 -storepass standin -alias cloud \
    | keytool -gencert -keystore "$TMP/ca.p12" -storepass standin -alias ca -validity 7300 -rfc \
        -ext "san=$(printf 'dns:%s,' $HOSTS | sed 's/,$//')" > "$TMP/cloud.pem"
keytool -importcert -noprompt -keystore stubs/cloud-standin.p12 -storepass standin -alias cloud -file "$TMP/cloud.pem"

mkdir -p src/main/res/raw
for store in production:production ac2:production googleproduction:production eu:eu kalam:kalam \
        staging:staging googlestaging:staging; do
    file="src/main/res/raw/client_${store%%:*}_ca_cert.bks"
    rm -f "$file"
    keytool -importcert -noprompt -storetype BKS -providerpath "$BCPROV" \
        -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider \
        -keystore "$file" -storepass '<KEYSTORE_PASSWORD>' -alias "${store##*:}" -file "$TMP/ca.pem"
done
