#!/bin/sh
# Debian packages the Maven build calls: aapt (+ framework-res.apk for its -I), unzip (AAR extraction),
# gcc with the C library headers (the native core's stand-in).
set -e
apt-get update
apt-get install -y --no-install-recommends aapt android-framework-res unzip gcc libc6-dev
