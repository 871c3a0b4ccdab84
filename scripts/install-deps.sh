#!/bin/sh
# Debian packages the Maven build calls: aapt (+ framework-res.apk for its -I), unzip (AAR extraction),
# gcc with the C library headers (the native core's stand-in).
set -e
apt-get update
apt-get install -y --no-install-recommends aapt android-framework-res unzip gcc libc6-dev
# The chat server's stand-in (stubs/chat): Node.js with npm (Debian's where the machine has none),
# then its npm packages as its lock file names them.
if ! command -v node >/dev/null || ! command -v npm >/dev/null; then
    apt-get install -y --no-install-recommends nodejs npm
fi
cd "$(dirname "$0")/../stubs/chat" && npm ci --no-audit --no-fund
