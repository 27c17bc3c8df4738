#!/bin/bash
# Installs what the build needs (Debian's aapt and framework-res), creates the app's data folder
# (Android's /data/data/com.synolix.xciptw, the host's part) and builds and runs all tests.
set -e
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
mkdir -p /data/data/com.synolix.xciptw
mvn -B -ntp test "$@"
