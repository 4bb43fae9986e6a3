#!/usr/bin/env python3
"""Stand-in for the Rufportier server that the app registers with and syncs to.

A small working replacement, on loopback, with Python's standard library alone:
    python3 stubs/server.py PORT INVITE [INVITE ...]
PORT 0 picks a free port; the address it listens on is printed first. The confirmation call
that the real server places is a line on standard output with the number and its 4-digit code.
Requests and replies are JSON; a refusal is a 4xx status with {"detail": "<German text>"}.
"""
import json
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

invites = set(sys.argv[2:])
pending = {}  # token -> registration with its code
lines = {}    # line (+43...) -> pair code, contacts, last heartbeat
lock = threading.Lock()


def international(number):
    """The same reduction as the app's PhoneNumbers.normalize, with a plus in front."""
    digits = "".join(c for c in number if c.isdigit())
    if not number.strip().startswith("+"):
        if digits.startswith("00"):
            digits = digits[2:]
        elif digits.startswith("0"):
            digits = "43" + digits[1:]
    return "+" + digits


def start(req):
    if req.get("invite") not in invites:
        return 403, {"detail": "Einladungscode unbekannt"}
    if not str(req.get("name", "")).strip() or not str(req.get("number", "")).strip():
        return 400, {"detail": "Name und Handynummer angeben"}
    token, code = secrets.token_hex(16), "%04d" % secrets.randbelow(10000)
    pending[token] = dict(req, code=code)
    print("Bestätigungsanruf an %s: Code %s" % (international(req["number"]), code), flush=True)
    return 200, {"token": token}


def verify(req):
    reg = pending.get(req.get("token"))
    if reg is None:
        return 400, {"detail": "Anmeldung unbekannt – bitte Anruf neu anfordern"}
    if req.get("code") != reg["code"]:
        return 400, {"detail": "Code falsch"}
    del pending[req["token"]]
    line, pair_code = international(reg["number"]), secrets.token_hex(4).upper()
    lines[line] = {"pair_code": pair_code, "registration": reg, "contacts": []}
    return 200, {"line": line, "pair_code": pair_code}


def paired(req):
    entry = lines.get(req.get("line"))
    return entry if entry and entry["pair_code"] == req.get("pair_code") else None


def contacts(req):
    entry = paired(req)
    if entry is None:
        return 403, {"detail": "Handy nicht gekoppelt"}
    entry["contacts"] = list(req.get("contacts", []))
    return 200, {"count": len(entry["contacts"])}


def heartbeat(req):
    entry = paired(req)
    if entry is None:
        return 403, {"detail": "Handy nicht gekoppelt"}
    entry["heartbeat"] = time.time()
    return 200, {"state": "Schutz an" if req.get("enabled") else "Schutz aus"}


ROUTES = {"/api/register/start": start, "/api/register/verify": verify,
          "/api/contacts": contacts, "/api/heartbeat": heartbeat}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        route = ROUTES.get(self.path)
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            req = None
        if route is None:
            status, reply = 404, {"detail": "Nicht gefunden"}
        elif not isinstance(req, dict):
            status, reply = 400, {"detail": "Ungültige Anfrage"}
        else:
            with lock:
                status, reply = route(req)
        data = json.dumps(reply).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    if len(sys.argv) < 3:
        sys.exit("usage: server.py PORT INVITE [INVITE ...]")
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
