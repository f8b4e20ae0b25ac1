#!/usr/bin/env bash
# Stand-in servers: what they need under target/, made at build time (called by build/prepare.sh).
#  1. A self-signed certificate for the host names the app calls, read from the app's own sources, in a
#     key store for the stand-in (target/stub-server.p12) and a trust store for the app's JVM
#     (target/stub-truststore.p12, set by javax.net.ssl.trustStore in surefire's argLine).
#  2. target/stub-media/map.mbtiles: a few solid tiles around the data set's tours (sqlite3, if present).
set -euo pipefail
ROOT=$(pwd)
T=$ROOT/target
SRC=$ROOT/src/main/java
PASS=stubpass
# sources whose host names (in `case "host"` and `= "host"`) the app connects to; hosts of later stand-ins go to EXTRA_HOSTS
HOST_SOURCES="org/tellevik/core2/v1_2/ServerAPI1_8.java org/tellevik/framework/model/izi_private/IziPrivateApi1_0.java"
EXTRA_HOSTS="cognito-idp.eu-west-1.amazonaws.com cognito-identity.eu-west-1.amazonaws.com redeem-api.example sts.amazonaws.com s3-eu-west-1.amazonaws.com client-uploads-example.s3-accelerate.amazonaws.com"
EXTRA_HOSTS="$EXTRA_HOSTS pinpoint.us-east-1.amazonaws.com"
mkdir -p "$T"

# 1. certificate: every host, and a wildcard for the domain under each
hosts=$( (cd "$SRC" && grep -ohE '(case|=) "[a-z0-9-]+(\.[a-z0-9-]+)*\.[a-z]{2,}"' $HOST_SOURCES | cut -d'"' -f2; printf '%s\n' $EXTRA_HOSTS) | grep . |
  awk '{ print; if (split($0, p, ".") > 2) print "*." substr($0, index($0, ".") + 1) }' | sort -u)
if [ ! -f "$T/stub-truststore.p12" ] || [ "$hosts" != "$(cat "$T/stub-hosts.txt" 2>/dev/null)" ]; then
  rm -f "$T/stub-server.p12" "$T/stub-truststore.p12" "$T/stub.crt"
  san=$(echo "$hosts" | sed 's/^/dns:/' | paste -sd, -)
  keytool -genkeypair -keystore "$T/stub-server.p12" -storetype PKCS12 -storepass $PASS -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in server" -ext "SAN=$san" 2>/dev/null
  keytool -exportcert -rfc -keystore "$T/stub-server.p12" -storepass $PASS -alias stub -file "$T/stub.crt" 2>/dev/null
  keytool -importcert -noprompt -keystore "$T/stub-truststore.p12" -storetype PKCS12 -storepass $PASS \
    -alias stub -file "$T/stub.crt" 2>/dev/null
  echo "$hosts" > "$T/stub-hosts.txt"
fi

# 2. map tiles: zooms 13-15 around each point (the free tour, the quest), one 256x256 solid PNG
MB=$T/stub-media/map.mbtiles
if [ ! -f "$MB" ] && command -v sqlite3 > /dev/null; then
  mkdir -p "$T/stub-media"
  TILE=89504e470d0a1a0a0000000d494844520000010000000100010300000066bc3a2500000003504c5445cfe3c8dd65060a0000001f4944415478daedc1010d000000c2a0f74f6d0e37a00000000000000000be0d2100000160e49d970000000049454e44ae426082
  {
    echo "CREATE TABLE metadata (name text, value text); CREATE TABLE tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob);"
    echo "INSERT INTO metadata VALUES ('name','stand-in'),('format','png'),('minzoom','13'),('maxzoom','15'),('bounds','8.19,50.09,8.94,50.52');"
    for point in "50.502 8.903" "50.099 8.200"; do
      echo "$point" | awk -v tile="$TILE" '{ pi = atan2(0, -1); r = $1 * pi / 180
        for (z = 13; z <= 15; z++) { n = 2 ^ z; x = int(($2 + 180) / 360 * n)
          y = int((1 - log(sin(r) / cos(r) + 1 / cos(r)) / pi) / 2 * n)
          for (dx = -1; dx <= 1; dx++) for (dy = -1; dy <= 1; dy++)
            printf "INSERT INTO tiles VALUES (%d,%d,%d,X%c%s%c);\n", z, x + dx, n - 1 - (y + dy), 39, tile, 39 } }'
    done
  } | sqlite3 "$MB"
fi
