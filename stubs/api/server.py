#!/usr/bin/env python3
"""Stand-in for the app's API server, which is not reachable from here.

Serves, on loopback only, the data of a JSON file (data.json beside this file, or the file given):
  GET  /servers        the server list (name, subtitle, host, iconUrl) and the group details
  POST /connection     form field host: that server's connection code; an unknown host gets an
                       error message, no host the first server's code
  GET  /icons/<file>   the icon files named in the data, from icons/ beside this file

Usage: python3 stubs/api/server.py [data.json] [--port 8080]
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))


class Handler(BaseHTTPRequestHandler):
    data = {}

    def do_GET(self):
        servers = self.data["servers"]
        if self.path == "/servers":
            icons = "http://%s/icons/" % self.headers["Host"]
            listed = [{"name": s["name"], "subtitle": s["subtitle"], "host": s["host"],
                       "iconUrl": icons + s["icon"]} for s in servers]
            self.send_json({"servers": listed, "group": self.data["group"]})
        elif self.path.startswith("/icons/") and self.path[7:] in [s["icon"] for s in servers]:
            with open(os.path.join(HERE, "icons", self.path[7:]), "rb") as f:
                self.send(200, "image/png", f.read())
        else:
            self.send(404, "text/plain", b"not found")

    def do_POST(self):
        if self.path != "/connection":
            self.send(404, "text/plain", b"not found")
            return
        host = parse_qs(self.read_body()).get("host", [""])[0]
        servers = self.data["servers"]
        if not host:
            self.send_json({"code": servers[0]["code"]})
            return
        for server in servers:
            if server["host"] == host:
                self.send_json({"code": server["code"]})
                return
        self.send_json({"error": "Unknown server: " + host})

    def read_body(self):
        # The app streams its posts in chunks.
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        body = b""
        while True:
            size = int(self.rfile.readline().split(b";")[0], 16)
            if size == 0:
                self.rfile.readline()
                return body.decode()
            body += self.rfile.read(size)
            self.rfile.readline()

    def send_json(self, value):
        self.send(200, "application/json", json.dumps(value).encode())

    def send(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's API server.")
    parser.add_argument("data", nargs="?", default=os.path.join(HERE, "data.json"))
    parser.add_argument("--port", type=int, default=8080)
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        Handler.data = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("API stand-in on http://127.0.0.1:%d/" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
