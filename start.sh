#!/usr/bin/env bash
# Starts the stand-in server with the mod in a folder of its own (default run/), running each line
# of standard input as a console command until "stop" or the end of input.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath
exec "${JAVA_HOME:?set JAVA_HOME to a JDK 25}/bin/java" -cp "target/classes:$(cat target/classpath.txt)" \
    net.minecraft.server.MinecraftServer "${1:-run}"
