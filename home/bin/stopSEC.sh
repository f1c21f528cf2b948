#!/bin/sh
# Stops the syslog collector that runSEC.sh started.
cd "$(dirname "$0")"
[ -f ../logs/SysEvtCol.pid ] && kill "$(cat ../logs/SysEvtCol.pid)" 2>/dev/null
rm -f ../logs/SysEvtCol.pid
exit 0
