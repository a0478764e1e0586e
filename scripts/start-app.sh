#!/usr/bin/env bash
# Starts the app: brings up the stand-ins, then runs it on the Robolectric host (AppStart), which
# prints the screen the user sees.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/start.sh
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
