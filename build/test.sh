#!/usr/bin/env bash
# Installs what a clean machine lacks (Debian's aapt and framework resources), then builds and runs the tests.
# Extra arguments go to Maven, e.g. `bash build/test.sh -Dtest=StartApp` runs the start instead.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
mvn -B -ntp test "$@"
