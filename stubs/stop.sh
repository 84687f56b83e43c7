#!/bin/sh
# Stops the stand-ins that stubs/start.sh started (their pids are in target/stubs.pids).
cd "$(dirname "$0")/.." || exit 1
[ -f target/stubs.pids ] && kill $(cat target/stubs.pids) 2>/dev/null
rm -f target/stubs.pids
