#!/bin/sh
# Starts the stand-ins of the servers the app reaches (see stubs/hosts) in the background, keeps
# their pids in target/stubs.pids and their output in target/<name>.log, and returns once each
# takes connections on its address's port 443. stubs/stop.sh stops them.
cd "$(dirname "$0")/.." && mkdir -p target || exit 1
start() { # <address> <name> <command...>
  address=$1 name=$2; shift 2
  "$@" >"target/$name.log" 2>&1 & pid=$!; echo $pid >>target/stubs.pids
  for i in $(seq 100); do
    /usr/bin/python3 -c "import socket; socket.create_connection(('$address', 443), 1)" 2>/dev/null && return 0
    kill -0 $pid 2>/dev/null || break; sleep 0.1
  done
  echo "stand-in $name did not start, see target/$name.log" >&2; exit 1
}
start 127.0.0.2 bookservice /usr/bin/python3 stubs/bookservice/server.py
start 127.0.0.3 updates /usr/bin/python3 stubs/updates/server.py
