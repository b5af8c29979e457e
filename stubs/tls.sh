#!/bin/sh
# Stand-in setup, not part of the library: makes, at run time, a self-signed certificate for the
# host names the code asks for, a hosts file that points them at this machine (read by the JVM
# through -Djdk.net.hosts.file) and the mosquitto settings of the broker stand-in (TLS on 4443).
# Usage: sh stubs/tls.sh <dir>
set -e
dir=$1
mkdir -p "$dir"
cd "$dir"
hosts="sandbox.push.example messaging.example testapp.messaging.example demo.messaging.example"
if [ ! -f server.p12 ]; then
    san=$(for h in $hosts; do printf 'DNS:%s,' "$h"; done)DNS:*.messaging.example,DNS:localhost
    openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=sandbox.push.example \
        -addext "subjectAltName=$san" -keyout key.pem -out cert.pem 2>/dev/null
    chmod 644 key.pem  # the broker reads it after dropping root
    openssl pkcs12 -export -inkey key.pem -in cert.pem -name server -passout pass:changeit -out server.p12
fi
printf '127.0.0.1 localhost %s\n' "$hosts" > hosts
cat > mosquitto.conf <<EOF
listener 4443 127.0.0.1
certfile $PWD/cert.pem
keyfile $PWD/key.pem
allow_anonymous true
persistence false
EOF
