#!/usr/bin/env bash
# Starts the outside servers for a local run or the tests (Debian packages must be installed,
# see README). Safe to run again: a server that already answers is left alone.
set -euo pipefail
cd "$(dirname "$0")"

# == postgresql ==
# Source databases of the sync jobs: role can/can_pw owning databases semantic, cipdb (schema cip)
# and querylog, each loaded with its seed from stubs/seed/ (the seeds drop and recreate their tables).
if ! pg_lsclusters -h 2>/dev/null | grep -q "^15 *main .*online"; then
  pg_ctlcluster 15 main start
fi
for i in $(seq 1 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
pg_sql() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtAc \"$1\""; }
[ "$(pg_sql "SELECT 1 FROM pg_roles WHERE rolname = 'can'")" = "1" ] \
  || pg_sql "CREATE ROLE can LOGIN PASSWORD 'can_pw'"
for db in semantic cipdb querylog; do
  [ "$(pg_sql "SELECT 1 FROM pg_database WHERE datname = '$db'")" = "1" ] || pg_sql "CREATE DATABASE $db OWNER can"
done
for db in semantic cipdb querylog; do
  PGPASSWORD=can_pw PGOPTIONS="-c client_min_messages=warning" psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -U can -d "$db" -f "seed/$db.sql" > /dev/null
done
# == end postgresql ==

# == prometheus ==
# Debian's prometheus on 127.0.0.1:9090; it scrapes itself (job="prometheus"). Data in /tmp.
if ! (exec 3<>/dev/tcp/127.0.0.1/9090) 2>/dev/null; then
    mkdir -p /tmp/can-prometheus
    nohup prometheus --config.file=/etc/prometheus/prometheus.yml \
        --storage.tsdb.path=/tmp/can-prometheus/data \
        --web.listen-address=127.0.0.1:9090 >/tmp/can-prometheus/prometheus.log 2>&1 &
    for _ in $(seq 1 30); do
        (exec 3<>/dev/tcp/127.0.0.1/9090) 2>/dev/null && break
        sleep 1
    done
fi
# == end prometheus ==

# == smtp ==
# aiosmtpd (Debian python3-aiosmtpd) on 127.0.0.1:1025; its Debugging handler prints each mail.
if ! (exec 3<>/dev/tcp/127.0.0.1/1025) 2>/dev/null; then
    nohup /usr/bin/python3 -u -m aiosmtpd -n -l 127.0.0.1:1025 > "${TMPDIR:-/tmp}/can-smtp.log" 2>&1 &
fi
# == end smtp ==

# == webhook ==
# Webhook stand-in for robots, CUSTOM_HTTP and HTTP recovery actions on 127.0.0.1:18090.
if ! (exec 3<>/dev/tcp/127.0.0.1/18090) 2>/dev/null; then
    nohup python3 -u webhook_stub.py --port 18090 --secret "${WEBHOOK_SECRET:-stub-secret}" \
        > "${TMPDIR:-/tmp}/can-webhook.log" 2>&1 &
fi
# == end webhook ==

# == loki ==
# Loki stand-in on 127.0.0.1:3100 over the program's log (CAN_LOG_FILE, default ../can.log).
if ! (exec 3<>/dev/tcp/127.0.0.1/3100) 2>/dev/null; then
    nohup python3 loki_stub.py --port 3100 "${CAN_LOG_FILE:-$PWD/../can.log}:app=can,job=can" \
        >/tmp/can-loki-stub.log 2>&1 &
fi
# == end loki ==

# == sshd ==
# Debian's openssh-server on 127.0.0.1:2222 for SSH_COMMAND recovery actions. It lets in the
# running user with their own key (~/.ssh/id_ed25519, made when missing). Config in /tmp/can-sshd.
if ! (exec 3<>/dev/tcp/127.0.0.1/2222) 2>/dev/null; then
    [ -f ~/.ssh/id_ed25519 ] || { mkdir -p ~/.ssh && ssh-keygen -q -t ed25519 -N "" -f ~/.ssh/id_ed25519; }
    mkdir -p /tmp/can-sshd /run/sshd
    if [ ! -f /tmp/can-sshd/host_key ]; then   # a new host key: forget the one known before
        ssh-keygen -q -t ed25519 -N "" -f /tmp/can-sshd/host_key
        ssh-keygen -R "[127.0.0.1]:2222" > /dev/null 2>&1 || true
    fi
    cp ~/.ssh/id_ed25519.pub /tmp/can-sshd/authorized_keys
    printf '%s\n' "Port 2222" "ListenAddress 127.0.0.1" "HostKey /tmp/can-sshd/host_key" \
        "AuthorizedKeysFile /tmp/can-sshd/authorized_keys" "StrictModes no" "PidFile /tmp/can-sshd/sshd.pid" \
        > /tmp/can-sshd/sshd_config
    /usr/sbin/sshd -f /tmp/can-sshd/sshd_config -E /tmp/can-sshd/sshd.log
fi
# == end sshd ==

# == tse ==
# TSE task-log stand-in on 127.0.0.1:18095 (serves stubs/tse_logs/<taskInstanceId>.log).
if ! python3 -c "import urllib.request; urllib.request.urlopen('http://127.0.0.1:18095/health', timeout=2)" 2>/dev/null; then
  nohup python3 tse_stub.py --port 18095 --log-dir tse_logs > /tmp/can_tse_stub.log 2>&1 &
fi
# == end tse ==
