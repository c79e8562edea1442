#!/usr/bin/env bash
# Builds the stand-in for the vendor's native "sniffer" JNI library (libsniffer.so) from the C
# sources beside this script. Usage: build.sh OUTPUT (e.g. target/native/libsniffer.so).
# Needs gcc, libpcap headers (Debian: libpcap-dev) and a JDK for the JNI headers.
set -euo pipefail

out="${1:?usage: build.sh OUTPUT/libsniffer.so}"
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"

jdk="${JAVA_HOME:-}"
if [ -z "$jdk" ] || [ ! -f "$jdk/include/jni.h" ]; then
    javac_path="$(command -v javac || true)"
    if [ -z "$javac_path" ]; then
        echo "build.sh: no JDK found (set JAVA_HOME or put javac on PATH)" >&2
        exit 1
    fi
    jdk="$(dirname "$(dirname "$(readlink -f "$javac_path")")")"
fi
if [ ! -f "$jdk/include/jni.h" ]; then
    echo "build.sh: $jdk/include/jni.h not found" >&2
    exit 1
fi
if [ ! -f /usr/include/pcap/pcap.h ] && [ ! -f /usr/include/pcap.h ]; then
    echo "build.sh: libpcap headers missing (apt-get install -y libpcap-dev)" >&2
    exit 1
fi

mkdir -p "$(dirname "$out")"
gcc -shared -fPIC -O2 -g -std=gnu11 -Wall -Wextra -Wno-unused-parameter -Wno-format-truncation \
    -D_GNU_SOURCE -fvisibility=hidden \
    -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out" \
    "$here/sniffer.c" "$here/engine.c" "$here/output.c" \
    -lpcap -lpthread
