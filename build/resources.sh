#!/usr/bin/env bash
# Unpacks the AARs onto the class path, makes R (final ids) and target/app.apk with aapt,
# and the self-signed TLS material of the server stand-ins (stubs/servers).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/r $t/aar src/main/assets
res=() pkgs=()
for a in $t/aars/*.aar; do
  n=$(basename "$a" .aar)
  if [ ! -d "$t/aar/$n" ]; then
    unzip -qo "$a" -d "$t/aar/$n"
    [ -f "$t/aar/$n/classes.jar" ] && unzip -qo "$t/aar/$n/classes.jar" -d $t/classes
  fi
  [ -d "$t/aar/$n/res" ] && res+=(-S "$t/aar/$n/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar/$n/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$FRAMEWORK_RES" -F $t/app.apk -J $t/r --extra-packages "$extra"

tls=$t/tls
if [ ! -f $tls/trust.p12 ]; then
  mkdir -p $tls
  san=$(grep -v '^#' stubs/hosts | awk '{for (i = 2; i <= NF; i++) print "dns:" $i}' | sort -u | paste -sd, -)
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "san=$san,ip:127.0.0.1" -storetype PKCS12 -keystore $tls/server.p12 -storepass "$TLS_PASS" -keypass "$TLS_PASS" >/dev/null 2>&1
  keytool -exportcert -alias standin -keystore $tls/server.p12 -storepass "$TLS_PASS" -file $tls/standin.crt >/dev/null 2>&1
  keytool -importcert -noprompt -alias standin -file $tls/standin.crt -storetype PKCS12 -keystore $tls/trust.p12 -storepass "$TLS_PASS" >/dev/null 2>&1
fi
