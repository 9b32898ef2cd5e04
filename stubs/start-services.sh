#!/usr/bin/env bash
# Starts the outside servers for a local run or the tests (Debian packages must be installed,
# see README). Safe to run again: a server that already answers is left alone.
set -euo pipefail
cd "$(dirname "$0")"

# == postgresql ==
# == end postgresql ==

# == prometheus ==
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
