#!/usr/bin/env bash
# Starts the stand-ins of the app's outside world on this machine: PostgreSQL (private cluster) with the
# Parse backend (parse-server) and the HTTP stand-in (IP location + firmware host). Idempotent. Settings: standins.properties.
set -euo pipefail
cd "$(dirname "$0")"
STUBS=$PWD
set -a; . ./standins.properties; set +a

if [ ! -x "$PG_BIN/initdb" ] || ! ls /usr/share/postgresql/15/extension/postgis.control >/dev/null 2>&1; then
  echo "start.sh: PostgreSQL 15 / PostGIS missing: apt-get install -y postgresql postgresql-15-postgis-3" >&2; exit 1
fi
command -v node >/dev/null && command -v npm >/dev/null || { echo "start.sh: node/npm missing" >&2; exit 1; }

PG_LOG=/tmp/standins-postgres.log
pg() { if [ "$(id -u)" = 0 ]; then (cd /tmp && runuser -u postgres -- "$@"); else "$@"; fi; }
mkdir -p "$PG_DATA"; touch "$PG_LOG"
[ "$(id -u)" = 0 ] && chown postgres: "$PG_DATA" "$PG_LOG"
if [ ! -f "$PG_DATA/PG_VERSION" ]; then
  pg "$PG_BIN/initdb" -D "$PG_DATA" -U postgres -A trust >/dev/null
fi
if ! pg "$PG_BIN/pg_ctl" -D "$PG_DATA" status >/dev/null 2>&1; then
  pg "$PG_BIN/pg_ctl" -D "$PG_DATA" -l "$PG_LOG" -w \
    -o "-p $PG_PORT -k $PG_DATA -c listen_addresses=127.0.0.1" start >/dev/null
fi
psqlq() { PGOPTIONS="-c client_min_messages=warning" psql -h 127.0.0.1 -p "$PG_PORT" -U postgres -v ON_ERROR_STOP=1 -tAq "$@"; }
[ "$(psqlq -c "SELECT 1 FROM pg_roles WHERE rolname='$PG_USER'")" = 1 ] ||
  psqlq -c "CREATE ROLE \"$PG_USER\" LOGIN PASSWORD '$PG_PASSWORD'"
[ "$(psqlq -c "SELECT 1 FROM pg_database WHERE datname='$PG_DB'")" = 1 ] ||
  psqlq -c "CREATE DATABASE \"$PG_DB\" OWNER \"$PG_USER\""
psqlq -d "$PG_DB" -c "CREATE EXTENSION IF NOT EXISTS postgis"

[ -d parse-server/node_modules ] || (cd parse-server && npm ci --no-audit --no-fund --loglevel=error)

up_parse() { curl -fs "$PARSE_SERVER_URL/health" | grep -q '"ok"'; }
up_http() { curl -fs -x "http://127.0.0.1:$HTTP_PORT" http://ip-api.com/json | grep -q success; }
if ! up_parse; then
  nohup node "$STUBS/parse-server/index.js" >/tmp/standins-parse.log 2>&1 &
  echo $! >/tmp/standins-parse.pid
fi
if ! up_http; then
  nohup node "$STUBS/http/server.js" >/tmp/standins-http.log 2>&1 &
  echo $! >/tmp/standins-http.pid
fi

login() {
  curl -fs -X POST "$PARSE_SERVER_URL/login" -H "X-Parse-Application-Id: $PARSE_APP_ID" -H "X-Parse-Client-Key;" \
    -H 'Content-Type: application/json' -d "{\"username\":\"generic_user\",\"password\":\"$PARSE_PASSWORD_PROD\",\"_method\":\"GET\"}" |
    grep -q sessionToken
}
for i in $(seq 120); do
  if up_parse && login && up_http; then echo "stand-ins up: parse $PARSE_SERVER_URL, http 127.0.0.1:$HTTP_PORT, postgres 127.0.0.1:$PG_PORT"; exit 0; fi
  sleep 0.5
done
echo "start.sh: stand-ins did not come up; see /tmp/standins-parse.log /tmp/standins-http.log $PG_LOG" >&2
tail -20 /tmp/standins-parse.log /tmp/standins-http.log >&2 || true
exit 1
