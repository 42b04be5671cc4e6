#!/usr/bin/env bash
# Builds the mod and starts the stand-in game with Silicon and the example mod on the class path,
# with the Modrinth stand-in on 127.0.0.1 serving examples/example-mod/modrinth. Commands are read
# from standard input (see the README). The first argument is the game folder (default: run).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B -pl stubs dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
cp="stubs/target/silicon-stubs-1.0.0.jar:$(cat stubs/target/classpath.txt):silicon/target/silicon-1.0.0.jar:examples/example-mod/target/example-mod-1.0.0.jar"
port=${MODRINTH_PORT:-25585}
java -cp "$cp" stubs.modrinth.ModrinthServer examples/example-mod/modrinth "$port" &
server=$!
trap 'kill $server' EXIT
until (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.1; done
java -Dsilicon.modrinth.api="http://127.0.0.1:$port/v2" -cp "$cp" net.minecraft.client.main.Main --gameDir "${1:-run}"
