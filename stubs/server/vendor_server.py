#!/usr/bin/env python3
"""Stand-in for the MaaS vendor's discovery and analytics servers, for the example app.

Run: python3 stubs/server/vendor_server.py [port]   (default 8089)

  GET  /register/<applicationId>  -> {"coreAnalyticsUrl": "http://<host>/analytics"}
  POST /analytics/events          -> keeps and prints each event (one event body, or
                                     {"schemaVersion":"3.0","aggregateEvents":[...]}), answers 204
  GET  /analytics/events          -> the events received so far, as a JSON list
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

received = []


class Handler(BaseHTTPRequestHandler):

    def answer(self, status, body=None):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(status)
        if body is not None:
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.startswith("/register/"):
            self.answer(200, {"coreAnalyticsUrl": "http://%s/analytics" % self.headers["Host"]})
        elif self.path == "/analytics/events":
            self.answer(200, received)
        else:
            self.answer(404, {"error": "not found"})

    def do_POST(self):
        if self.path != "/analytics/events":
            return self.answer(404, {"error": "not found"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return self.answer(400, {"error": "body is not JSON"})
        x_auth = self.headers.get("X-Auth") is not None
        for event in body.get("aggregateEvents", [body]):
            received.append({"action": event.get("action"), "sessionId": event.get("sessionId"),
                             "xAuth": x_auth, "event": event})
            print("event %s session=%s X-Auth=%s" % (event.get("action"), event.get("sessionId"),
                                                     "yes" if x_auth else "no"), flush=True)
        self.answer(204)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    print("vendor stand-in listening on port %d" % port, flush=True)
    ThreadingHTTPServer(("", port), Handler).serve_forever()
