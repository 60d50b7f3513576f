#!/bin/sh
# Builds the native stand-ins in stubs/native (libPMGJni.so, libsoundtune-core.so) for this
# machine with gcc, into OUT_DIR (default target/native). The JNI headers come from the JDK given
# as the first argument, or $JAVA_HOME, or the JDK of javac on the PATH.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
jdk=${1:-${JAVA_HOME:-}}
if [ -z "$jdk" ] || [ ! -f "$jdk/include/jni.h" ]; then
    jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
[ -f "$jdk/include/jni.h" ] || { echo "build.sh: no jni.h under $jdk/include" >&2; exit 1; }
out=${2:-$here/../../target/native}
mkdir -p "$out"
cflags="-shared -fPIC -O2 -Wall -I$jdk/include -I$jdk/include/linux"
gcc $cflags -o "$out/libPMGJni.so" "$here/engine.c" "$here/musicdb.c" "$here/midi.c" "$here/analyze.c" "$here/singnow.c" -lm -lpthread
gcc $cflags -o "$out/libsoundtune-core.so" "$here/soundtune_core.c"
