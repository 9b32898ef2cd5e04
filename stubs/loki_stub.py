#!/usr/bin/env python3
"""Loki stand-in for local runs: serves the four read endpoints the program's LokiClient calls
(labels, label/<name>/values, series, query_range) over the lines of log files named at start.

    python3 stubs/loki_stub.py [--host 127.0.0.1] [--port 3100] FILE[:label=value,...] ...

Each FILE is one stream with the given labels (default: filename=<FILE>). Files are re-read on
every request, so a growing log shows its new lines. A line's time is taken from a leading
ISO timestamp (e.g. Spring Boot's "2026-01-02T03:04:05.678+00:00"; no offset = local time);
lines without one (stack traces) keep the previous line's time, the file's mtime at its start.
LogQL understood: a stream selector {k="v", k!="v", k=~"re", k!~"re"} followed by line filters
|= != |~ !~ with "Go-quoted" or `raw` strings; anything else is answered 400 like Loki does.
"""
import argparse
import json
import os
import re
import sys
import time
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

STREAMS = []  # list of (labels dict, path)
TS_RE = re.compile(r"^\[?(\d{4}-\d{2}-\d{2})[T ](\d{2}:\d{2}:\d{2})(?:[.,](\d{1,9}))?(Z|[+-]\d{2}:?\d{2})?")
SIMPLE_ESCAPES = {"a": "\a", "b": "\b", "f": "\f", "n": "\n", "r": "\r", "t": "\t", "v": "\v",
                  "\\": "\\", '"': '"'}


class BadQuery(Exception):
    pass


def line_time_ns(line):
    m = TS_RE.match(line)
    if not m:
        return None
    date, clock, frac, zone = m.groups()
    text = date + "T" + clock
    if zone:
        text += "+00:00" if zone == "Z" else zone if ":" in zone else zone[:3] + ":" + zone[3:]
    try:
        dt = datetime.fromisoformat(text)
    except ValueError:
        return None
    seconds = int(dt.timestamp())  # naive datetimes are local time
    return seconds * 1_000_000_000 + int((frac or "0").ljust(9, "0")[:9])


def read_entries():
    """[(labels, ts_ns, seq, line)] of every file, in file order."""
    entries = []
    seq = 0
    for labels, path in STREAMS:
        try:
            with open(path, encoding="utf-8", errors="replace") as f:
                lines = f.read().splitlines()
            current = int(os.path.getmtime(path) * 1_000_000_000)
        except OSError:
            continue
        for line in lines:
            ts = line_time_ns(line)
            current = ts if ts is not None else current
            entries.append((labels, current, seq, line))
            seq += 1
    return entries


def parse_time(value, default_ns):
    if value is None or value == "":
        return default_ns
    if re.fullmatch(r"\d+", value):
        return int(value)
    if re.fullmatch(r"\d+\.\d*", value):
        return int(float(value) * 1_000_000_000)
    ts = line_time_ns(value)
    if ts is None:
        raise BadQuery("cannot parse %r to a valid timestamp" % value)
    return ts


class Parser:
    def __init__(self, text):
        self.s = text
        self.i = 0

    def ws(self):
        while self.i < len(self.s) and self.s[self.i].isspace():
            self.i += 1

    def eat(self, token):
        self.ws()
        if self.s.startswith(token, self.i):
            self.i += len(token)
            return True
        return False

    def fail(self, what):
        raise BadQuery("parse error at line 1, col %d: syntax error: %s" % (self.i + 1, what))

    def string(self):
        self.ws()
        if self.i >= len(self.s):
            self.fail("unexpected end of query, expecting STRING")
        quote = self.s[self.i]
        if quote == "`":
            end = self.s.find("`", self.i + 1)
            if end < 0:
                self.fail("unterminated raw string")
            value = self.s[self.i + 1:end]
            self.i = end + 1
            return value
        if quote != '"':
            self.fail("unexpected %r, expecting STRING" % quote)
        self.i += 1
        out = []
        while True:
            if self.i >= len(self.s):
                self.fail("unterminated string")
            c = self.s[self.i]
            if c == '"':
                self.i += 1
                return "".join(out)
            if c == "\\":
                nxt = self.s[self.i + 1:self.i + 2]
                if nxt in SIMPLE_ESCAPES:
                    out.append(SIMPLE_ESCAPES[nxt])
                    self.i += 2
                    continue
                hexlen = {"x": 2, "u": 4, "U": 8}.get(nxt)
                digits = self.s[self.i + 2:self.i + 2 + (hexlen or 0)]
                if hexlen and re.fullmatch(r"[0-9a-fA-F]{%d}" % hexlen, digits):
                    out.append(chr(int(digits, 16)))
                    self.i += 2 + hexlen
                    continue
                raise BadQuery("parse error at line 1, col %d: invalid char escape" % (self.i + 1))
            out.append(c)
            self.i += 1

    def regex(self, pattern):
        try:
            return re.compile(pattern)
        except re.error as e:
            raise BadQuery("parse error: invalid regex %r: %s" % (pattern, e))

    def selector(self):
        if not self.eat("{"):
            self.fail("unexpected input, expecting {")
        matchers = []
        while True:
            if self.eat("}"):
                break
            self.ws()
            m = re.compile(r"[A-Za-z_][A-Za-z0-9_]*").match(self.s, self.i)
            if not m:
                self.fail("expecting IDENTIFIER")
            self.i = m.end()
            for op in ("=~", "!~", "!=", "="):
                if self.eat(op):
                    break
            else:
                self.fail("expecting = != =~ !~")
            value = self.string()
            matchers.append((m.group(0), op, self.regex(value) if "~" in op else value))
            if not self.eat(","):
                if not self.eat("}"):
                    self.fail("expecting , or }")
                break
        if not matchers:
            raise BadQuery("parse error : queries require at least one regexp or equality matcher")
        return matchers

    def query(self):
        matchers = self.selector()
        filters = []
        while True:
            self.ws()
            if self.i >= len(self.s):
                break
            for op in ("|=", "!=", "|~", "!~"):
                if self.eat(op):
                    break
            else:
                self.fail("unexpected %r" % self.s[self.i:self.i + 10])
            value = self.string()
            filters.append((op, self.regex(value) if "~" in op else value))
        return matchers, filters


def stream_matches(labels, matchers):
    for name, op, value in matchers:
        actual = labels.get(name, "")
        if op == "=" and actual != value or op == "!=" and actual == value:
            return False
        if op == "=~" and not value.fullmatch(actual) or op == "!~" and value.fullmatch(actual):
            return False
    return True


def line_matches(line, filters):
    for op, value in filters:
        if op == "|=" and value not in line or op == "!=" and value in line:
            return False
        if op == "|~" and not value.search(line) or op == "!~" and value.search(line):
            return False
    return True


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        sys.stderr.write("loki_stub: " + fmt % args + "\n")

    def reply(self, code, body):
        data = (json.dumps(body) if code == 200 else body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json" if code == 200 else "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        q = parse_qs(url.query, keep_blank_values=True)
        one = lambda k: q.get(k, [None])[0]
        now = time.time_ns()
        try:
            start = parse_time(one("start"), now - 3600 * 1_000_000_000)
            end = parse_time(one("end"), now)
            entries = [e for e in read_entries() if start <= e[1] < end]
            path = url.path.rstrip("/")
            if path == "/loki/api/v1/labels":
                names = sorted({k for labels, *_ in entries for k in labels})
                return self.reply(200, {"status": "success", "data": names})
            m = re.fullmatch(r"/loki/api/v1/label/([^/]+)/values", path)
            if m:
                name = unquote(m.group(1))
                values = sorted({labels[name] for labels, *_ in entries if name in labels})
                return self.reply(200, {"status": "success", "data": values})
            if path == "/loki/api/v1/series":
                if not q.get("match[]"):
                    raise BadQuery("at least one match[] argument required")
                selectors = [Parser(s).selector() for s in q["match[]"]]
                found = []
                for labels, *_ in entries:
                    if labels not in found and any(stream_matches(labels, s) for s in selectors):
                        found.append(labels)
                return self.reply(200, {"status": "success", "data": found})
            if path == "/loki/api/v1/query_range":
                return self.query_range(entries, one)
            self.reply(404, "404 page not found\n")
        except BadQuery as e:
            self.reply(400, str(e) + "\n")

    def query_range(self, entries, one):
        if not one("query"):
            raise BadQuery("parse error : syntax error: unexpected $end")
        matchers, filters = Parser(one("query")).query()
        limit = one("limit") or "100"
        direction = (one("direction") or "backward").lower()
        if not limit.isdigit() or direction not in ("backward", "forward"):
            raise BadQuery("invalid limit or direction")
        hits = [e for e in entries if stream_matches(e[0], matchers) and line_matches(e[3], filters)]
        hits.sort(key=lambda e: (e[1], e[2]), reverse=direction == "backward")
        hits = hits[:int(limit)]
        streams = []
        for labels, ts, _, line in hits:
            group = next((s for s in streams if s["stream"] == labels), None)
            if group is None:
                group = {"stream": labels, "values": []}
                streams.append(group)
            group["values"].append([str(ts), line])
        self.reply(200, {"status": "success", "data": {"resultType": "streams", "result": streams, "stats": {}}})


def main():
    ap = argparse.ArgumentParser(description="Loki stand-in over log files")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=3100)
    ap.add_argument("files", nargs="+", help="FILE[:label=value,...]")
    args = ap.parse_args()
    for spec in args.files:
        path, _, label_text = spec.partition(":")
        labels = {}
        for pair in filter(None, label_text.split(",")):
            key, _, value = pair.partition("=")
            labels[key.strip()] = value.strip()
        STREAMS.append((labels or {"filename": path}, path))
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    sys.stderr.write("loki_stub listening on %s:%d\n" % (args.host, args.port))
    server.serve_forever()


if __name__ == "__main__":
    main()
