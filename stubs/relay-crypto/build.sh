#!/bin/sh
# Local stand-in for the app's native crypto library relay_crypto: builds librelay_crypto.so
# into the folder given as the only argument, with gcc against OpenSSL's libcrypto (libssl-dev).
set -eu
out=${1:?usage: build.sh OUTPUT_DIR}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
gcc -shared -fPIC -O2 -std=c11 -D_DEFAULT_SOURCE -Wall -Wextra -fvisibility=hidden \
    "$here/ffi.c" "$here/prim.c" "$here/session.c" "$here/misc.c" \
    -lcrypto -lpthread -o "$out/librelay_crypto.so"
