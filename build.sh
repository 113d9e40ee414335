#!/usr/bin/env bash
# Starts a throwaway PostgreSQL on localhost, on the port that the test config names, runs
# `mvn -B install` against it, and stops the server on exit, whether the build passed or not.
set -euo pipefail
cd "$(dirname "$0")"
port=$(sed -n 's|^url=.*:\([0-9]*\)/.*|\1|p' src/test/resources/db-cleaner.properties)
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
data=$(mktemp -d)
as_owner() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
[ "$(id -u)" = 0 ] && chown postgres "$data"
stop() { as_owner "$bin/pg_ctl" -D "$data/db" -m fast stop >/dev/null || true; rm -rf "$data"; }
trap stop EXIT
as_owner "$bin/initdb" -D "$data/db" -U postgres --auth=trust >/dev/null
as_owner "$bin/pg_ctl" -D "$data/db" -l "$data/log" -w \
    -o "-c listen_addresses=localhost -p $port -k $data" start >/dev/null
mvn -B install "$@"
