#!/usr/bin/env bash
# Starts the stand-in mediation server on 127.0.0.1:18765 and runs the example app against it.
set -euo pipefail
cd "$(dirname "$0")"

java stubs/server/MediationServer.java 18765 sample-api-key stubs/server/configuration.json &
server=$!
trap 'kill "$server"' EXIT
for _ in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/18765) 2>/dev/null && break
    sleep 0.2
done

mvn -B -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
