#!/usr/bin/env python3
"""Stand-in for the venue's check-in server, which can't be had here.

Usage: python3 stubs/checkin_server.py VISITORS.txt [PORT]
VISITORS.txt holds one valid code per line. Each POST to /checkin of {"code", "venue", "entrance"}
is answered {"success": true, "entryCount": N} for a known code (N counts this entry) and
{"success": false, "msg": ...} for an unknown one. Other paths get 404 with an empty body.
It listens on 127.0.0.1 (port 8080 by default, 0 for any free one) and prints the port.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

with open(sys.argv[1], encoding="utf-8-sig") as visitors_file:
    visitors = {line.strip() for line in visitors_file if line.strip()}
entries = {}


class CheckinHandler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path != "/checkin":
            self.send_response(404)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        code = json.loads(body)["code"]
        if code in visitors:
            entries[code] = entries.get(code, 0) + 1
            answer = {"success": True, "entryCount": entries[code]}
        else:
            answer = {"success": False, "msg": "没有该人员信息：" + code}
        data = json.dumps(answer, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


server = HTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 8080), CheckinHandler)
print(server.server_port, flush=True)
server.serve_forever()
