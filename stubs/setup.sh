#!/usr/bin/env bash
# Sets up the stand-ins in stubs/work (made anew each run):
#  - a SoftHSM2 token (label "iHTKK", user PIN 123456) holding two RSA keys with certificates made
#    on it by keytool, subjects UID=MST:0101234567 and UID=MST:0309876543;
#  - the key store of the directory stand-in (certificate name localhost) and the trust store that
#    clients use for LDAPS (password changeit).
set -euo pipefail
cd "$(dirname "$0")"
rm -rf work
mkdir -p work/tokens
work=$(pwd)/work
lib=/usr/lib/softhsm/libsofthsm2.so
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$work" > work/softhsm2.conf
export SOFTHSM2_CONF=$work/softhsm2.conf
softhsm2-util --init-token --free --label iHTKK --pin 123456 --so-pin 12345678 >/dev/null
printf 'name = SoftHSM\nlibrary = %s\n' "$lib" > work/pkcs11.cfg
for signer in "signer1 0101234567 Alpha" "signer2 0309876543 Beta"; do
  set -- $signer
  keytool -genkeypair -keystore NONE -storetype PKCS11 -addprovider SunPKCS11 -providerArg work/pkcs11.cfg \
    -storepass 123456 -alias "$1" -keyalg RSA -keysize 2048 -sigalg SHA256withRSA \
    -startdate "2020/01/01 00:00:00" -validity 9000 \
    -dname "UID=MST:$2, CN=Cong ty $3, O=Cong ty $3, L=Ha Noi, C=VN"
done
keytool -genkeypair -keystore work/ldap.jks -storetype JKS -storepass changeit -keypass changeit -alias localhost \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" -ext san=dns:localhost
keytool -exportcert -keystore work/ldap.jks -storepass changeit -alias localhost -file work/ldap.cer
keytool -importcert -noprompt -keystore work/truststore.jks -storetype JKS -storepass changeit -alias localhost -file work/ldap.cer
echo "stand-ins ready in $work"
