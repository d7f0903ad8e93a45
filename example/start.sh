#!/usr/bin/env bash
# Starts the example: builds the jar when it is missing, serves the repo root on 127.0.0.1:8765
# and runs FadeToTunnel.jnlp in IcedTea-Web's javaws; the server ends when javaws exits.
set -eu
cd "$(dirname "$0")/.."
[ -f target/DS_FadeToTunnel.jar ] || mvn -B -q -DskipTests package
python3 -m http.server 8765 --bind 127.0.0.1 >/dev/null 2>&1 &
server=$!
trap 'kill "$server"' EXIT
sleep 1
javaws -Xnofork -Xtrustall http://127.0.0.1:8765/example/FadeToTunnel.jnlp
