#!/usr/bin/env bash
# Runs ProviderExample on a SoftHSM token: the one that SOFTHSM2_CONF names, or else a token
# made once under target/example-token (user PIN 1234, or $USER_PIN).
# Usage: example/run.sh "some text"
set -e
cd "$(dirname "$0")/.."
pin=${USER_PIN:-1234}
if [ -z "$SOFTHSM2_CONF" ]; then
  dir=$PWD/target/example-token
  if [ ! -f "$dir/softhsm2.conf" ]; then
    mkdir -p "$dir/tokens"
    printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
    SOFTHSM2_CONF=$dir/softhsm2.conf softhsm2-util --init-token --free --label example --so-pin 12345678 --pin "$pin" >/dev/null
  fi
  export SOFTHSM2_CONF=$dir/softhsm2.conf
fi
build=$(mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt 2>&1) || { echo "$build"; exit 1; }
classpath=target/classes:$(cat target/classpath.txt)
javac -d target/example -cp "$classpath" example/ProviderExample.java
java -cp "target/example:$classpath" ProviderExample /usr/lib/softhsm/libsofthsm2.so "$pin" "${1:-Hello, token!}"
