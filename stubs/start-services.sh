#!/usr/bin/env bash
# Starts the stand-in ad and EULA services (services/StandInServices.java) on 127.0.0.1:80 and
# :443 unless they already answer, first making the EULA service's certificate and the tests'
# trust store when they are missing. Binding these ports needs root.
set -e
cd "$(dirname "$0")/services"
if [ ! -f server.jks ] || [ ! -f trust.jks ]; then
    rm -f server.jks trust.jks server.cer
    keytool -genkeypair -alias eula -keyalg RSA -keysize 2048 -validity 3650 -storetype JKS \
        -dname CN=www.eula-server.example -ext SAN=dns:www.eula-server.example \
        -keystore server.jks -storepass changeit -keypass changeit
    keytool -exportcert -alias eula -keystore server.jks -storepass changeit -file server.cer
    keytool -importcert -noprompt -alias eula -file server.cer -keystore trust.jks -storepass changeit
fi
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
if answers 80 && answers 443; then
    exit 0
fi
java StandInServices.java > stand-in.log 2>&1 &
echo $! > stand-in.pid
for _ in $(seq 120); do
    if answers 80 && answers 443; then
        exit 0
    fi
    sleep 0.5
done
echo "the stand-in services did not start: see stubs/services/stand-in.log" >&2
exit 1
