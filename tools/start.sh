#!/usr/bin/env bash
# The start command: bash tools/start.sh [yard=ID] [venue=ID] [steps="tap:TEXT;type:HINT=VALUE;back;wait:TEXT"]
# Starts the backend stand-in, launches MainActivity under Robolectric, prints the texts on screen
# and saves target/screen-N.png after the start and after each step.
set -euo pipefail
cd "$(dirname "$0")/.."
args=()
for a in "$@"; do args+=("-D$a"); done
mvn -B -q -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "${args[@]}"
