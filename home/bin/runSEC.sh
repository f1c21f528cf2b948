#!/bin/sh
# Starts the syslog collector (a stand-in, stubs/src/main/java/sysevtcol/SysEvtCol.java) with the
# options the server passes; its output goes to ../logs/SysEvtColLogs.txt.
cd "$(dirname "$0")"
CP="${CLASSPATH:-../../target/classes:$(cat ../../target/cp.txt)}"
echo $$ > ../logs/SysEvtCol.pid
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -Xmx128m -cp "$CP" sysevtcol.SysEvtCol "$@" >> ../logs/SysEvtColLogs.txt 2>&1
