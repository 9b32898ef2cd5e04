#!/usr/bin/env python3
"""Stand-in for the TSE task-log HTTP service read by TSEService.

GET /task-instance/log/<taskInstanceId>?size=N&startLineNum=S&current=P answers
{"data": {"records": [line, ...], "total": T}} with up to N lines of <log-dir>/<taskInstanceId>.log
starting at line S (page P of size N when S is 0); an unknown id answers 404. GET /health answers 200.
Point tseTaskInstanceLogUrlTemplate at http://127.0.0.1:<port>/task-instance/log/{taskInstanceId}.
"""
import argparse
import json
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


class Handler(BaseHTTPRequestHandler):
    log_dir = "."

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/health":
            return self.reply(200, {"status": "UP"})
        m = re.fullmatch(r"/task-instance/log/(\d+)", url.path)
        path = m and os.path.join(self.log_dir, m.group(1) + ".log")
        if not path or not os.path.isfile(path):
            return self.reply(404, {"message": "task instance log not found"})
        q = parse_qs(url.query)
        size = int(q.get("size", ["100"])[0])
        start = int(q.get("startLineNum", ["0"])[0])
        current = int(q.get("current", ["1"])[0])
        if start == 0:
            start = (current - 1) * size
        with open(path, encoding="utf-8") as f:
            lines = f.read().splitlines()
        self.reply(200, {"data": {"records": lines[start:start + size], "total": len(lines)}})

    def reply(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=18095)
    parser.add_argument("--log-dir", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "tse_logs"))
    args = parser.parse_args()
    Handler.log_dir = args.log_dir
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
