#!/usr/bin/env bash
# Starts the host stand-in (stubs/) with BlockMemory in the current folder, which holds config/, logs/ and
# world/. Input lines are read from standard input until "stop". Build first: mvn -q package
set -e
root="$(cd "$(dirname "$0")" && pwd)"
exec java -javaagent:"$root/stubs/target/blockmemory-stubs-1.0.0.jar" \
  -cp "$root/blockmemory/target/blockmemory-1.0.0.jar:$root/blockmemory/target/lib/*" standin.Launcher
