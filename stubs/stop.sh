#!/usr/bin/env bash
# Stops the stand-ins started by start.sh (parse-server, HTTP stand-in, private PostgreSQL cluster).
cd "$(dirname "$0")"
set -a; . ./standins.properties; set +a
for f in /tmp/standins-parse.pid /tmp/standins-http.pid; do
  [ -f "$f" ] && kill "$(cat "$f")" 2>/dev/null; rm -f "$f"
done
if [ -f "$PG_DATA/PG_VERSION" ]; then
  if [ "$(id -u)" = 0 ]; then (cd /tmp && runuser -u postgres -- "$PG_BIN/pg_ctl" -D "$PG_DATA" -m fast stop); else "$PG_BIN/pg_ctl" -D "$PG_DATA" -m fast stop; fi >/dev/null 2>&1
fi
exit 0
