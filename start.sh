#!/bin/sh
# Builds the addon and starts it on the stand-in console server. The server folder (default run/) is the working
# directory, so that relative paths such as plugins/Geyser-Spigot/extensions resolve as on a real server.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
root=$(pwd)
mkdir -p "${1:-run}/plugins"
cd "${1:-run}"
exec java $JAVA_OPTS -cp "$root/target/classes:$root/target/lib/*" standin.ConsoleServer
