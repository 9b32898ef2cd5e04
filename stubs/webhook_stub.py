#!/usr/bin/env python3
"""Webhook stand-in for alert channels and HTTP recovery actions (Python 3 stdlib only).

Plays the chat robots and plain HTTP targets the alerting code posts to:
  /feishu/<any>    Feishu robot: body {"msg_type":"text","content":{"text":..}}; with a secret the
                   body carries "timestamp" (s) and "sign" = Base64(HmacSHA256(key="<ts>\\n<secret>", "")).
  /wecom/<any>     WeCom robot: body {"msgtype":"text","text":{"content":..}}.
  /dingtalk/<any>  DingTalk robot: same body; with a secret the query has timestamp (ms) and
                   sign = Base64(HmacSHA256(key=secret, "<ms>\\n<secret>")).
  /status/<code>   answers that HTTP status (failure branch of CUSTOM_HTTP / HTTP_REQUEST).
  anything else    any method: 200 {"code":0,"errcode":0,"msg":"ok"} (CUSTOM_HTTP, HTTP_REQUEST).
  GET /requests    JSON list of every request received so far (method, path, query, headers, body).
Robots answer like their APIs: code/errcode 0 on success, an error code on a bad body or signature.
Every request is printed to stdout.

Start: python3 stubs/webhook_stub.py [--port 18090] [--secret SECRET]  (loopback only)
"""
import argparse
import base64
import hashlib
import hmac
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SECRET = None
RECEIVED = []


def hmac_b64(key, data):
    return base64.b64encode(hmac.new(key.encode(), data.encode(), hashlib.sha256).digest()).decode()


def feishu(body, query):
    if not isinstance(body, dict) or body.get("msg_type") != "text" \
            or not isinstance(body.get("content"), dict) or not body["content"].get("text"):
        return {"code": 9499, "msg": "Bad Request", "data": {}}
    if SECRET:
        ts, sign = str(body.get("timestamp", "")), body.get("sign")
        fresh = ts.isdigit() and abs(time.time() - int(ts)) < 3600
        if not fresh or sign != hmac_b64(ts + "\n" + SECRET, ""):
            return {"code": 19021, "msg": "sign match fail or timestamp is not within one hour from current time"}
    return {"StatusCode": 0, "StatusMessage": "success", "code": 0, "data": {}, "msg": "success"}


def text_body_ok(body):
    return isinstance(body, dict) and body.get("msgtype") == "text" \
        and isinstance(body.get("text"), dict) and bool(body["text"].get("content"))


def wecom(body, query):
    if not text_body_ok(body):
        return {"errcode": 40008, "errmsg": "invalid message type"}
    return {"errcode": 0, "errmsg": "ok"}


def dingtalk(body, query):
    if SECRET:
        ts, sign = query.get("timestamp", [""])[0], query.get("sign", [None])[0]
        fresh = ts.isdigit() and abs(time.time() * 1000 - int(ts)) < 3600 * 1000
        if not fresh:
            return {"errcode": 310000, "errmsg": "invalid timestamp"}
        if sign != hmac_b64(SECRET, ts + "\n" + SECRET):
            return {"errcode": 310000, "errmsg": "sign not match"}
    if not text_body_ok(body):
        return {"errcode": 40035, "errmsg": "missing or invalid parameter json"}
    return {"errcode": 0, "errmsg": "ok"}


ROBOTS = {"feishu": feishu, "wecom": wecom, "dingtalk": dingtalk}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, payload):
        data = json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        url = urlsplit(self.path)
        if self.command == "GET" and url.path == "/requests":
            return self.answer(200, RECEIVED)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        try:
            body = json.loads(raw) if raw else None
        except ValueError:
            body = raw
        query = parse_qs(url.query)
        record = {"method": self.command, "path": url.path, "query": url.query,
                  "headers": dict(self.headers), "body": body}
        RECEIVED.append(record)
        print(json.dumps(record, ensure_ascii=False), flush=True)
        first = url.path.strip("/").split("/")[0]
        if first in ROBOTS:
            return self.answer(200, ROBOTS[first](body, query))
        if first == "status":
            code = url.path.strip("/").split("/")[1] if "/" in url.path.strip("/") else "500"
            return self.answer(int(code) if code.isdigit() else 500, {"code": 1, "errcode": 1, "msg": "status " + code})
        return self.answer(200, {"code": 0, "errcode": 0, "msg": "ok"})

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = handle_any

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))


def main():
    global SECRET
    parser = argparse.ArgumentParser(description="webhook stand-in")
    parser.add_argument("--port", type=int, default=18090)
    parser.add_argument("--secret", default=None, help="robot signing secret (Feishu, DingTalk)")
    args = parser.parse_args()
    SECRET = args.secret
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("webhook stub on 127.0.0.1:%d, secret %s" % (args.port, "set" if SECRET else "not set"), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
