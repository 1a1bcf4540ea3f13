#!/bin/bash
# Stand-in library server (publications server, COGY/Shibboleth sign-in, refusing licence server).
# `bash stubs/server/run.sh` compiles it (JDK only) into work/classes, (re)starts it in the background
# (pid in work/server.pid, log in work/server.log) and waits until the port answers.
# `bash stubs/server/run.sh stop` stops it. Port: env PORT (default 8443).
cd "$(dirname "$0")" || exit 1
PORT=${PORT:-8443}
mkdir -p work
if [ -f work/server.pid ]; then
    pid=$(cat work/server.pid)
    if ps -p "$pid" -o args= 2>/dev/null | grep -q stubserver.LibraryServer; then
        kill "$pid"
        for _ in $(seq 50); do ps -p "$pid" >/dev/null || break; sleep 0.1; done
    fi
    rm -f work/server.pid
fi
[ "$1" = stop ] && exit 0
rm -rf work/classes
javac -encoding UTF-8 -d work/classes $(find src -name '*.java') || exit 1
PORT=$PORT setsid java -cp work/classes stubserver.LibraryServer data work > work/server.log 2>&1 < /dev/null &
echo $! > work/server.pid
for _ in $(seq 150); do
    if grep -q "^Stand-in library server on" work/server.log && (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; then echo "library stand-in on https://localhost:$PORT (pid $(cat work/server.pid))"; exit 0; fi
    ps -p "$(cat work/server.pid)" >/dev/null || break
    sleep 0.2
done
echo "library stand-in did not start; see $(pwd)/work/server.log" >&2
tail -20 work/server.log >&2
exit 1
