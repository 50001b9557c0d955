#!/bin/sh
# Lays the parts of the Android SDK stand-in that Debian's packages hold: android-framework-res's
# framework-res.apk as the platform's android.jar, and android-sdk's build-tools.
cd "$(dirname "$0")"
ln -sf /usr/share/android-framework-res/framework-res.apk platforms/android-23/android.jar
ln -sfn /usr/lib/android-sdk/build-tools build-tools
