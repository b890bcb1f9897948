#!/usr/bin/env python3
"""Stand-in for the parish lectors' web server, so the app can be run and tested on this machine
without the real one. It answers the app's endpoints from state kept in memory, loaded at start
from data.json beside this file (never written back); nothing is canned.

Start:  python3 stubs/server.py [PORT] [DATA_JSON]
PORT 0 or none picks a free port; only 127.0.0.1 is bound. The first stdout line is
"listening on http://127.0.0.1:<port>"; after it comes one line per logout ("logout <username>")
and per coordinator message ("message from <username>: <subject>", then the body's lines).
Ctrl-C stops it. Python 3 standard library only.
"""
import calendar, html, json, re, secrets, struct, sys, threading, zlib
from datetime import date, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

D = json.loads(Path(sys.argv[2] if len(sys.argv) > 2 else Path(__file__).with_name("data.json")).read_text())
USERS = {u["id"]: u for u in D["users"]}
OPTIONS = {o["id"]: o["name"] for o in D["availability_options"]}
PATTERN = D["masses"]
ROTATION = sorted(USERS) + [None]  # None leaves a shift open
TOKENS = {}
NEXT_EMAIL = [1 + max([e["id"] for u in D["users"] for e in u["emails"]], default=0)]
LOCK, OUT = threading.RLock(), threading.Lock()
BASE = "http://127.0.0.1:0"  # set once bound
FIELDS = ("salutation", "firstName", "lastName", "phone1", "phone2", "address1", "address2", "city", "state", "zip")
EMAIL_RE = re.compile(r"[^@\s]+@[^@\s.]+(\.[^@\s.]+)+")
assert len(PATTERN) <= 10 and all(len(m["positions"]) <= 10 for m in PATTERN)


def say(*lines):
    with OUT:
        for line in lines:
            print(line, flush=True)


def is_int(v):
    return isinstance(v, int) and not isinstance(v, bool)


def ampm(t):
    h, m = int(t[:2]), t[2:]
    return f"{(h % 12) or 12}:{m} {'PM' if h >= 12 else 'AM'}"


def full_name(u):
    return " ".join(p for p in (u["firstName"], u["lastName"]) if p) or u["username"]


def long_day(d):
    return f"{d:%A}, {calendar.month_name[d.month]} {d.day}"


# ---- calendar: seasons, feasts, masses, shifts, readings

def season(d):
    md = f"{d:%m-%d}"
    for s in D["seasons"]:
        if (s["from"] <= md <= s["to"]) if s["from"] <= s["to"] else (md >= s["from"] or md <= s["to"]):
            return s
    return D["default_season"]


def feast_color(d):
    """(feast name or None, colour class) of a day; Sundays without a feast get the season's name."""
    f = D["feasts"].get(f"{d:%m-%d}")
    if f:
        return f[0], f[1]
    s = season(d)
    return (s["sunday"] if d.isoweekday() == 7 else None), s["color"]


def masses_on(d):
    return [(i, m) for i, m in enumerate(PATTERN) if d.isoweekday() in m["days"]]


def lector(d, mi, pi):
    """Rotates the users (and one open slot) over the week's shifts, shifted by one each week."""
    monday = d - timedelta(d.weekday())
    seq = 0
    for k in range(7):
        day = monday + timedelta(k)
        for i, m in masses_on(day):
            for p in range(len(m["positions"])):
                if (day, i, p) == (d, mi, pi):
                    return USERS.get(ROTATION[(monday.toordinal() // 7 + seq) % len(ROTATION)])
                seq += 1


def readings_day(d, m):
    return d + timedelta(1) if m.get("vigil") else d


def lectionary(rd):
    o = rd.toordinal()
    return str(1 + o // 7 % 165) if rd.isoweekday() == 7 else str(175 + o % 330)


def readings_url(rd):
    return f"{BASE}/readings/{rd:%m%d%y}.cfm"


def mass_json(d, i, m):
    rd, shifts = readings_day(d, m), []
    for p, pos in enumerate(m["positions"]):
        u = lector(d, i, p)
        shifts.append({"id": d.toordinal() * 100 + i * 10 + p, "time": m["time"], "time_ampm": ampm(m["time"]),
                       "note": m.get("note"), "lector": u and u["id"], "lector_first": u["firstName"] if u else "",
                       "lector_last": u["lastName"] if u else "", "position_name": pos})
    return {"id": d.toordinal() * 10 + i, "name": m["name"], "url": readings_url(rd), "lectionary": lectionary(rd),
            "shifts": shifts}


def events_on(d):
    out = []
    for e in D["events"]:
        if d.isoweekday() in e["days"] and ("nth" not in e or (d.day - 1) // 7 + 1 == e["nth"]):
            out.append({"time_ampm": ampm(e["time"]), "description": e["description"]})
    return out


def day_json(d, in_month):
    feast, color = feast_color(d)
    return {"date": d.isoformat(), "in_month": in_month, "color_class": color, "feast": feast,
            "masses": [mass_json(d, i, m) for i, m in masses_on(d)], "events": events_on(d)}


def readings_html(d):
    e = html.escape
    feast = feast_color(d)[0]
    parts = [f'<div class="feast-name"><h1>{e(feast)}</h1></div>'] if feast else []
    for m in [m for _, m in masses_on(d)] or [{"name": "Daily Mass"}]:
        rd = readings_day(d, m)
        parts.append(f'<div class="mass-block"><h3>{e(m["name"])}</h3><div><strong>Lectionary:</strong> '
                     f'{lectionary(rd)}</div><div><a href="{e(readings_url(rd))}" target="_blank">Readings Link</a></div>')
        for k, (label, refs) in enumerate(D["readings"].items()):
            if label == "Second Reading" and rd.isoweekday() != 7:
                continue
            o = rd.toordinal()
            text = f"{label} for {long_day(rd)}. {D['texts'][(o + k) % len(D['texts'])]}"
            parts.append(f'<div class="reading-block"><div><strong>{e(label)}:</strong> {e(refs[o % len(refs)])}</div>'
                         f'<div class="reading-text">{e(text)}</div></div>')
        parts.append("</div>")
    return "\n".join(parts)


def parse_date(s):
    try:
        d = date.fromisoformat(s or "")
    except ValueError:
        return None
    return d if 2000 <= d.year <= 2100 else None  # keeps shift ids (and the app's alarm ids) small


# ---- users

def email_json(e):
    return {"id": e["id"], "email": e["email"], "emailtype": e["emailtype"], "note": e["note"], "locked": bool(e.get("locked"))}


def config_json(u):
    user = {k: u[k] for k in ("id", "username") + FIELDS}
    user.update(availability=u["availability"], timeslot_ids=list(u["timeslot_ids"]))
    slots = [{"id": t["id"], "weekDay": t["weekDay"], "weekDayName": calendar.day_name[t["weekDay"] - 1],
              "time": t["time"], "position_name": t["position_name"], "note": t["note"],
              "active": "1" if t["active"] else "0"} for t in D["timeslots"]]
    return {"ok": True, "user": user, "timeslots": slots, "emails": [email_json(e) for e in u["emails"]],
            "can_bcc": bool(u["can_bcc"]), "availability_options": D["availability_options"],
            "email_reminder": bool(u["email_reminder"]), "email_reminders_available": bool(D["email_reminders_available"])}


def save_profile(u, b):
    """Validates a profile save as ProfileActivity sends it; returns an error code or None after storing it."""
    text = lambda k: "" if b.get(k) is None else str(b[k]).strip()
    username = text("username")
    if not username:
        return "username_empty"
    if any(o is not u and o["username"].lower() == username.lower() for o in USERS.values()):
        return "username_taken"
    pw = b.get("password")
    if "password" in b:
        if not isinstance(pw, str) or not pw.strip():
            return "password_empty"
        if pw != b.get("password_confirm"):
            return "password_mismatch"
    locked = [e for e in u["emails"] if e.get("locked")]
    old = {e["id"]: e for e in u["emails"] if not e.get("locked")}
    sent = b.get("emails", None)
    if sent is not None:
        if not isinstance(sent, list) or not all(isinstance(e, dict) for e in sent):
            return "email_invalid"
        clean = lambda e, k: "" if e.get(k) is None else str(e[k]).strip()
        rows = [(e.get("id") if is_int(e.get("id")) else None, clean(e, "email"), e.get("emailtype"), clean(e, "note"))
                for e in sent]
        if not all(EMAIL_RE.fullmatch(r[1]) for r in rows):
            return "email_invalid"
        for rid, _, t, _ in rows:
            had = old.get(rid, {}).get("emailtype")
            if not (is_int(t) and (t in (1, 2) or (t == 3 and u["can_bcc"]) or t == had)):
                return "email_type_invalid"
        addrs = [r[1].lower() for r in rows] + [e["email"].lower() for e in locked]
        if len(set(addrs)) != len(addrs):
            return "email_duplicate"
        if len(addrs) > 5:
            return "email_too_many"
    avail = b.get("availability")
    if avail is not None and not (is_int(avail) and avail in OPTIONS):
        return "availability_invalid"
    # All checks passed: store.
    u["username"] = username
    for k in FIELDS:
        if k in b:
            u[k] = text(k)
    if "password" in b:
        u["password"] = pw
    if sent is not None:
        kept, used = list(locked), set()
        for rid, addr, t, note in rows:
            if rid not in old or rid in used:
                rid, NEXT_EMAIL[0] = NEXT_EMAIL[0], NEXT_EMAIL[0] + 1
            used.add(rid)
            kept.append({"id": rid, "email": addr, "emailtype": t, "note": note, "locked": False})
        u["emails"] = kept
    if isinstance(b.get("timeslots"), list):
        u["timeslot_ids"] = [t for t in b["timeslots"] if is_int(t)]
    if "availability" in b:
        u["availability"] = avail
    return None


def roster_json():
    order = {s: i for i, s in enumerate(D["sections"])}
    users = sorted(USERS.values(), key=lambda u: (order.get(u["section"], len(order)), u["lastName"].lower(), u["firstName"].lower()))
    return {"success": True, "data": [dict(
        {k: u[k] for k in ("id", "firstName", "lastName", "phone1", "phone2", "address1", "address2", "city", "state", "zip")},
        availability_name=OPTIONS.get(u["availability"], ""), rostersection_name=u["section"], rosternote=u["rosternote"],
        emails=[{"email": e["email"], "note": e["note"]} for e in u["emails"]],
        img=f"{BASE}/photos/{u['id']}.png" if u.get("photo") else None) for u in users]}


def png(color, n=48):
    """A plain n x n PNG of one colour ("#RRGGBB")."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = (b"\0" + bytes.fromhex(color.lstrip("#")) * n) * n
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", n, n, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


PRIVACY = """<!doctype html><html><head><meta charset="utf-8"><title>Privacy policy</title></head><body>
<h1>Privacy policy</h1><p>This test server keeps the lectors' names, contact details and schedule in memory
only, to show them to the parish's lectors. Nothing is shared, sold or written to disk; everything is gone
when the server stops.</p></body></html>"""


# ---- HTTP

def err(code, message):
    return code, {"ok": False, "error": message}


class Handler(BaseHTTPRequestHandler):
    server_version = "LectorsStub/1"

    def log_message(self, *args):
        pass

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")

    def answer(self, method):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)) if method == "POST" else b""
        try:
            body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            body = ValueError
        url = urlsplit(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        with LOCK:
            try:
                reply = self.route(method, url.path, query, body)
            except Exception as e:  # report it, keep serving
                reply = err(500, f"Server error: {e}")
        code, payload, ctype = reply if len(reply) == 3 else reply + ("application/json; charset=utf-8",)
        data = payload if isinstance(payload, bytes) else (payload if isinstance(payload, str) else json.dumps(payload)).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def session(self):
        for part in self.headers.get("Cookie", "").split(";"):
            k, _, v = part.strip().partition("=")
            if k == "auth_token_app" and v in TOKENS:
                return v, USERS[TOKENS[v]]
        return None, None

    def route(self, method, path, q, body):
        if method == "GET" and path == "/privacy":
            return 200, PRIVACY, "text/html; charset=utf-8"
        m = re.fullmatch(r"/photos/(\d+)\.png", path)
        if method == "GET" and m:
            u = USERS.get(int(m[1]))
            return (200, png(u["photo"]), "image/png") if u and u.get("photo") else err(404, "Not found")
        m = re.fullmatch(r"/readings/(\d\d)(\d\d)(\d\d)\.cfm", path)  # the masses' "Readings Link" target
        if method == "GET" and m:
            d = parse_date(f"20{m[3]}-{m[1]}-{m[2]}")
            return (200, f"<!doctype html><meta charset=utf-8><title>Readings {d}</title>\n{readings_html(d)}",
                    "text/html; charset=utf-8") if d else err(404, "Not found")
        routes = {"auth/index.php": ("POST", self.auth), "coordinators/index.php": ("GET POST", self.coordinators),
                  "user/config.php": ("GET POST", self.config), "schedule/month.php": ("GET", self.month),
                  "readings/index.php": ("GET", self.readings), "roster/index.php": ("GET", lambda *a: (200, roster_json())),
                  "colors/index.php": ("GET", lambda *a: (200, {"ok": True, "colors": D["colors"]}))}
        methods, handler = routes.get(path.removeprefix("/endpoints/ui/") if path.startswith("/endpoints/ui/") else "", ("", None))
        if handler is None:
            return err(404, "Not found")
        if method not in methods.split():
            return err(405, "Method not allowed")
        token, user = self.session()
        if user is None and not (handler == self.auth and isinstance(body, dict) and body.get("action") == "login"):
            return err(401, "Not logged in")
        if not isinstance(body, dict):
            return err(400, "The request body must be a JSON object.")
        return handler(method, q, body, token, user)

    def auth(self, method, q, b, token, user):
        if b.get("action") == "login":
            name, pw = b.get("username"), b.get("password")
            if not (isinstance(name, str) and name.strip() and isinstance(pw, str) and pw):
                return err(400, "Username and password are required.")
            u = next((u for u in USERS.values() if u["username"].lower() == name.strip().lower()), None)
            if u is None or not secrets.compare_digest(u["password"].encode(), pw.encode()):
                return err(401, "Invalid credentials")
            new = secrets.token_hex(20)
            TOKENS[new] = u["id"]
            return 200, {"ok": True, "token": new, "user": {"id": u["id"], "name": full_name(u), "username": u["username"]}}
        if b.get("action") == "logout":
            TOKENS.pop(token, None)
            say(f"logout {user['username']}")
            return 200, {"ok": True}
        return err(400, "Unknown action.")

    def coordinators(self, method, q, b, token, u):
        if method == "GET":
            mails = [e for e in u["emails"] if not e.get("locked")] or u["emails"]
            return 200, {"ok": True, "prefix": D["prefix"], "reply_to": mails[0]["email"] if mails else ""}
        s, t = b.get("subject"), b.get("body")
        if not (isinstance(s, str) and s.strip() and isinstance(t, str) and t.strip()):
            return err(400, "Subject and message are both required.")
        say(f"message from {u['username']}: {s.strip()}", *t.strip().splitlines())
        return 200, {"ok": True}

    def config(self, method, q, b, token, u):
        if method == "GET":
            return (200, config_json(u)) if q.get("op") == "read" else err(400, "Unknown op.")
        if set(b) == {"email_reminder"}:
            if not isinstance(b["email_reminder"], bool):
                return err(400, "email_reminder must be true or false.")
            if not D["email_reminders_available"]:
                return 200, {"ok": False, "error": "email_reminders_unavailable"}
            u["email_reminder"] = b["email_reminder"]
            return 200, {"ok": True}
        problem = save_profile(u, b)
        return err(400, problem) if problem else (200, {"ok": True})

    def month(self, method, q, b, token, u):
        try:
            y, m = int(q.get("year", "")), int(q.get("month", ""))
            first = date(y, m, 1)
        except ValueError:
            return err(400, "year and month must be a valid year and month (1-12).")
        if parse_date(first.isoformat()) is None:
            return err(400, "year must be between 2000 and 2100.")
        start = first - timedelta(first.isoweekday() % 7)  # the grid's six weeks from the Sunday on or before the 1st
        days = [day_json(d, d.month == m) for d in (start + timedelta(i) for i in range(42))]
        return 200, {"ok": True, "year": y, "month": m, "label": f"{calendar.month_name[m]} {y}", "days": days}

    def readings(self, method, q, b, token, u):
        d = parse_date(q.get("date"))
        if d is None:
            return err(400, "date must be YYYY-MM-DD (years 2000-2100).")
        return 200, {"ok": True, "date": d.isoformat(), "html": readings_html(d)}


def main():
    global BASE
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    BASE = f"http://127.0.0.1:{server.server_address[1]}"
    say(f"listening on {BASE}")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
