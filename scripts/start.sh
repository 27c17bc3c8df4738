#!/bin/bash
# Starts the app as a user would: runs it from its launcher on the host (Robolectric stands in for
# the device: stubs/host/apphost/AppHost.java), against the stand-in server (stubs/server), and
# prints what the screen shows; the screenshot goes to target/screen.png.
#   bash scripts/start.sh                                      # start with the saved account, if any
#   bash scripts/start.sh demo demo http://127.0.0.1:18080     # add this account on the accounts screen and log in
# Further arguments go to Maven (for example -DbuildDir=/tmp/build).
# Installs what is missing and creates /data/data/com.synolix.xciptw through scripts/test.sh.
set -e
cd "$(dirname "$0")/.."
mkdir -p target
java stubs/server/stubserver/StubServer.java 18080 stubs/data > target/stubserver.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for i in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null && break
  sleep 0.2
done
bash scripts/test.sh -q -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false \
  -Dapphost.username="$1" -Dapphost.password="$2" -Dapphost.server="$3" "${@:4}"
