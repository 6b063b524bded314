#!/usr/bin/env bash
# Starts the local stand-ins the tests talk to (see README). Idempotent: a server whose
# port already answers is left alone. Everything made at run time goes to stubs/work/.
#   MariaDB 127.0.0.1:32010  S3Proxy 127.0.0.1:9080 + https 127.0.0.4:443  Azurite https 127.0.0.2:443
#   GCS stand-in https 127.0.0.3:443  tinyproxy 127.0.0.1:8888  MongoDB stand-in 127.0.0.1:27017
set -euo pipefail
cd "$(dirname "$0")/.."
W=$PWD/stubs/work
mkdir -p "$W"
log() { echo "services: $*"; }
up() { (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null; }   # does host:port accept connections?
start() { # start NAME CMD...: detached, output appended to stubs/work/NAME.log
  local name=$1; shift; log "starting $name"
  setsid nohup "$@" >>"$W/$name.log" 2>&1 </dev/null &
}
wait_port() { # wait_port NAME HOST PORT (up to WAIT_SECS, default 60)
  for _ in $(seq ${WAIT_SECS:-60}); do up "$2" "$3" && return 0; sleep 1; done
  log "$1 did not come up on $2:$3; tail of $W/$1.log:" >&2
  tail -n 30 "$W/$1.log" >&2 || true
  exit 1
}

# 1. Debian packages (update once, only when something is missing)
pkgs=()
command -v mariadbd >/dev/null || pkgs+=(mariadb-server)
command -v tinyproxy >/dev/null || pkgs+=(tinyproxy)
if ((${#pkgs[@]})); then
  log "installing ${pkgs[*]}"
  # keep the packages' own services from starting (tinyproxy's default listens on all addresses)
  [ -e /usr/sbin/policy-rc.d ] || { printf '#!/bin/sh\nexit 101\n' >/usr/sbin/policy-rc.d; chmod +x /usr/sbin/policy-rc.d; trap 'rm -f /usr/sbin/policy-rc.d' EXIT; }
  export DEBIAN_FRONTEND=noninteractive
  apt-get -qq update >/dev/null
  apt-get -qq install -y --no-install-recommends "${pkgs[@]}" >"$W/apt.log" 2>&1 || { tail -n 30 "$W/apt.log" >&2; exit 1; }
fi

# 2. TLS: one self-signed certificate for every stand-in, plus Java key and trust stores
if [ ! -f "$W/cert.pem" ] || [ ! -f "$W/server.p12" ] || [ ! -f "$W/truststore.p12" ]; then
  log "making certificate"
  rm -f "$W"/{key.pem,cert.pem,server.p12,truststore.p12}
  san="DNS:storage.googleapis.com,DNS:oauth2.googleapis.com,DNS:*.blob.core.windows.net"
  san+=",DNS:devstoreaccount1.blob.core.windows.net,DNS:s3.amazonaws.com,DNS:*.s3.amazonaws.com"
  san+=",DNS:localhost,IP:127.0.0.1,IP:127.0.0.2,IP:127.0.0.3,IP:127.0.0.4"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
    -addext "subjectAltName=$san" -keyout "$W/key.pem" -out "$W/cert.pem" 2>/dev/null
  openssl pkcs12 -export -name server -inkey "$W/key.pem" -in "$W/cert.pem" \
    -out "$W/server.p12" -passout pass:changeit
  keytool -importcert -noprompt -storetype PKCS12 -alias stubs -file "$W/cert.pem" \
    -keystore "$W/truststore.p12" -storepass changeit >/dev/null 2>&1
fi

# 3. Host names of the cloud services -> loopback addresses
for line in "127.0.0.2 devstoreaccount1.blob.core.windows.net" \
  "127.0.0.3 storage.googleapis.com oauth2.googleapis.com" \
  "127.0.0.4 s3.amazonaws.com s3backupbucket.s3.amazonaws.com"; do
  grep -qxF "$line" /etc/hosts || echo "$line" >>/etc/hosts
done

# 4. MariaDB on 127.0.0.1:32010 with its own datadir; database sgdb, user sgbackend
if ! up 127.0.0.1 32010; then
  if [ ! -d "$W/mysql/mysql" ]; then
    log "initialising MariaDB datadir"
    mariadb-install-db --no-defaults --user=root --auth-root-authentication-method=normal \
      --datadir="$W/mysql" >"$W/mysql-install.log" 2>&1 || { tail -n 30 "$W/mysql-install.log" >&2; exit 1; }
  fi
  start mysql mariadbd --no-defaults --user=root --datadir="$W/mysql" --port=32010 \
    --bind-address=127.0.0.1 --socket="$W/mysql.sock" --pid-file="$W/mysql.pid"
  wait_port mysql 127.0.0.1 32010
fi
if [ -S "$W/mysql.sock" ]; then # ours: (re)apply the idempotent set-up
  sql() { mariadb --no-defaults -uroot --socket="$W/mysql.sock" "$@"; }
  sql <<'EOF'
CREATE DATABASE IF NOT EXISTS sgdb;
CREATE USER IF NOT EXISTS 'sgbackend'@'localhost' IDENTIFIED BY 'sgbackend';
CREATE USER IF NOT EXISTS 'sgbackend'@'%' IDENTIFIED BY 'sgbackend';
GRANT ALL ON *.* TO 'sgbackend'@'localhost';
GRANT ALL ON *.* TO 'sgbackend'@'%';
FLUSH PRIVILEGES;
EOF
  sql sgdb <src/main/resources/schema.sql
fi

# 5. S3Proxy, two instances on one filesystem store (stubs/s3proxy.properties; -D overrides it).
# With a virtual host set, S3Proxy takes any other Host (127.0.0.1:9080) for a bucket name, so
# path style (127.0.0.1:9080) and virtual-host style (https 127.0.0.4:443) need an instance each.
mkdir -p "$W/s3/s3bucket" "$W/s3/s3backupbucket"
jar=$W/s3proxy-2.6.0-jar-with-dependencies.jar
if ! up 127.0.0.1 9080 || ! up 127.0.0.4 443; then
  [ -f "$jar" ] || (cd "$W" && mvn -q -B dependency:copy -Dartifact=org.gaul:s3proxy:2.6.0:jar:jar-with-dependencies \
    -DoutputDirectory="$W" >"$W/mvn.log" 2>&1) || { tail -n 30 "$W/mvn.log" >&2; exit 1; }  # no pom needed
fi
if ! up 127.0.0.1 9080; then
  start s3proxy java -Ds3proxy.secure-endpoint= -Ds3proxy.virtual-host= -jar "$jar" --properties stubs/s3proxy.properties
  wait_port s3proxy 127.0.0.1 9080
fi
if ! up 127.0.0.4 443; then
  start s3proxy-aws java -Ds3proxy.endpoint= -jar "$jar" --properties stubs/s3proxy.properties
  wait_port s3proxy-aws 127.0.0.4 443
fi

# 6. Azurite (blob only) on https 127.0.0.2:443; account from the host name (devstoreaccount1)
if ! up 127.0.0.2 443; then
  az=$W/azurite/node_modules/.bin/azurite-blob
  [ -x "$az" ] || npm install --silent --no-audit --no-fund --prefix "$W/azurite" azurite@3.37.0 \
    >"$W/npm.log" 2>&1 || { tail -n 30 "$W/npm.log" >&2; exit 1; }
  mkdir -p "$W/azurite/data"
  start azurite "$az" --blobHost 127.0.0.2 --blobPort 443 --cert "$W/cert.pem" --key "$W/key.pem" \
    --location "$W/azurite/data" --silent --skipApiVersionCheck --disableTelemetry
  wait_port azurite 127.0.0.2 443
fi

# 7. Google Cloud Storage stand-in on https 127.0.0.3:443 (storage/oauth2.googleapis.com)
if ! up 127.0.0.3 443; then
  start gcs java stubs/GcsStandIn.java --host 127.0.0.3 --port 443 --keystore "$W/server.p12" \
    --storepass changeit --root "$W/gcs" --bucket gcsbucket:US
  wait_port gcs 127.0.0.3 443
fi

# 8. tinyproxy on 127.0.0.1:8888 (the partner's web proxy)
if ! up 127.0.0.1 8888; then
  sed "s|@WORK@|$W|g" stubs/tinyproxy.conf >"$W/tinyproxy.conf"
  start tinyproxy tinyproxy -d -c "$W/tinyproxy.conf"
  wait_port tinyproxy 127.0.0.1 8888
fi
# 9. MongoDB stand-in (mongo-java-server of the pom's test class path) on 127.0.0.1:27017
if ! up 127.0.0.1 27017; then
  mvn -q -B dependency:build-classpath -Dmdep.outputFile="$W/classpath.txt" >"$W/mvn.log" 2>&1 \
    || { tail -n 30 "$W/mvn.log" >&2; exit 1; }
  start mongodb java -cp "$(cat "$W/classpath.txt")" stubs/MongoStandIn.java
  wait_port mongodb 127.0.0.1 27017
fi
log "all up"
