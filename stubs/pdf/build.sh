#!/bin/sh
# Builds the stand-in for the native PDF renderer (pdfstub.c) as libpdf.so into OUT_DIR, for
# System.loadLibrary("pdf") in PDFCore: put OUT_DIR on java.library.path.
# usage: stubs/pdf/build.sh OUT_DIR
set -e
out="${1:?usage: $0 OUT_DIR}"
here="$(cd "$(dirname "$0")" && pwd)"
if [ -n "${JAVA_HOME:-}" ] && [ -f "$JAVA_HOME/include/jni.h" ]; then
  jdk="$JAVA_HOME"
else
  jdk="$(ls -d /usr/lib/jvm/java-17-openjdk-*/ 2>/dev/null | head -n 1)"
fi
jdk="${jdk%/}"
if [ ! -f "$jdk/include/jni.h" ]; then
  echo "build.sh: no JDK with include/jni.h found (set JAVA_HOME)" >&2
  exit 1
fi
# zlib, where its header is there, lets the stub read compressed object streams too
zflags=""
if echo '#include <zlib.h>' | ${CC:-gcc} -E - >/dev/null 2>&1; then
  zflags="-DHAVE_ZLIB -lz"
fi
mkdir -p "$out"
${CC:-gcc} -shared -fPIC -O2 -Wall -Wextra -Wno-unused-parameter \
  -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$out/libpdf.so" "$here/pdfstub.c" -lpthread $zflags
