#!/bin/sh
# Builds the native stand-ins: build.sh <java.home> <output dir>
set -e
mkdir -p "$2"
for lib in ecw_reader mrsid_reader; do
  gcc -shared -fPIC -O2 -Wall -I"$1/include" -I"$1/include/linux" -o "$2/lib$lib.so" "$(dirname "$0")/$lib.c"
done
