#!/bin/sh
# Debian packages the Maven build calls: aapt (+ framework-res.apk for its -I) and unzip (AAR extraction).
set -e
apt-get update
apt-get install -y --no-install-recommends aapt android-framework-res unzip
