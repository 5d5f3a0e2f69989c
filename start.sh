#!/usr/bin/env bash
# Starts NetMobileChess in MicroEmulator's window, wired through the JVM's proxy setting to the
# stand-in game server (stubs/GameServer.java), which it starts unless one already listens on PORT.
set -e
cd "$(dirname "$0")"
port=${PORT:-8085}
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
if ! (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
	java stubs/GameServer.java "$port" &
	trap "kill $!" EXIT
	sleep 3
fi
java -Dhttp.proxyHost=localhost -Dhttp.proxyPort="$port" \
	-cp "target/classes:$(cat target/classpath.txt)" \
	org.microemu.app.Main ws.boardgames.Chess.NetMobileChess
