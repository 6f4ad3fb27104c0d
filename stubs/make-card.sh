#!/bin/sh
# Stand-in for the school's smart card and its reader: makes a SoftHSM2 token in target/softhsm
# with the PIN 123456 and an RSA key with its self-signed certificate, through the JDK's SunPKCS11.
# Use it with SOFTHSM2_CONF=target/softhsm/softhsm2.conf.
set -e
dir="$(pwd)/target/softhsm"
rm -rf "$dir"
mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$dir" > "$dir/softhsm2.conf"
printf 'name = SoftHSM\nlibrary = /usr/lib/softhsm/libsofthsm2.so\n' > "$dir/pkcs11.cfg"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label school --pin 123456 --so-pin 12345678
keytool -genkeypair -alias school -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 \
    -dname "CN=測試學校, O=School, C=TW" -storetype PKCS11 -storepass 123456 \
    -providerClass sun.security.pkcs11.SunPKCS11 -providerArg "$dir/pkcs11.cfg"
