#!/usr/bin/env bash
# Starts the outside servers for a local run or the tests (Debian packages must be installed,
# see README). Safe to run again: a server that already answers is left alone.
set -euo pipefail
cd "$(dirname "$0")"

# == postgresql ==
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
