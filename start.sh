#!/usr/bin/env bash
# The README's start: the AI stand-in server (unless one already listens on its port), then the
# app under Robolectric: prints the texts on the screen after the splash, saves target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
port=8765

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; }

if ! listening; then
  mkdir -p target
  java stubs/aiserver/AiStandInServer.java "$port" > target/aiserver.log 2>&1 &
  server=$!
  stop_server() { kill "$server" 2>/dev/null || true; wait "$server" 2>/dev/null || true; }
  trap stop_server EXIT
  for _ in $(seq 60); do
    listening && break
    kill -0 "$server" 2>/dev/null || { cat target/aiserver.log; echo "AI stand-in server did not start" >&2; exit 1; }
    sleep 0.5
  done
  listening || { echo "AI stand-in server is not listening on $port" >&2; exit 1; }
fi

mvn -B -q test-compile exec:exec@start
