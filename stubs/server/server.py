#!/usr/bin/env python3
"""Stand-in for the app's publisher backend (config, catalogue, issue files, purchases, devices,
push, in-app messages, cloud bookmarks, subscription login, tracking) on 127.0.0.1.

Usage: python3 stubs/server/server.py [port]   (or env STUB_PORT; default 8089)
Data is read from data/*.json on every request; what clients send is kept in run/state.json
(run/ is env STUB_RUN_DIR when set),
cloud files in run/cloud/, tracking events in run/tracking.log. HTTP and TLS share the port (the
first byte of a connection tells them apart); the certificate is made at start in run/ together
with run/truststore.p12 (password "changeit") for the JVM that runs the app.
"""
import base64, hashlib, io, json, os, re, secrets, socket, ssl, struct, subprocess, sys, threading, zipfile, zlib
from datetime import datetime, timezone, timedelta
from email.parser import BytesParser
from email.policy import default as email_policy
from functools import lru_cache
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA, RUN = os.path.join(HERE, "data"), os.environ.get("STUB_RUN_DIR") or os.path.join(HERE, "run")
LOCK = threading.RLock()
try:
    from zoneinfo import ZoneInfo
    BERLIN = ZoneInfo("Europe/Berlin")
except Exception:
    BERLIN = timezone.utc


def data(name):
    with open(os.path.join(DATA, name + ".json"), encoding="utf-8") as f:
        return json.load(f)


def load_state():
    try:
        with open(os.path.join(RUN, "state.json"), encoding="utf-8") as f:
            return json.load(f)
    except FileNotFoundError:
        return {}


STATE = load_state()


def save_state():
    tmp = os.path.join(RUN, "state.json.tmp")
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(STATE, f, indent=1)
    os.replace(tmp, os.path.join(RUN, "state.json"))


def bucket(*keys):
    """The nested dict STATE[k1][k2]..., created on first use."""
    d = STATE
    for k in keys:
        d = d.setdefault(k, {})
    return d


def now():
    return datetime.now(timezone.utc)


def gmt(dt):
    return dt.astimezone(timezone.utc).strftime("%Y-%m-%d %H:%M:%S")


def md5(s):
    return hashlib.md5(s.encode("utf-8")).hexdigest()


# ---------------------------------------------------------------- generated files: PDF, PNG, zips
def pdf(title, pages, rgb, w=600, h=800):
    """A PDF with one page per number in pages: a coloured MediaBox-sized box, the title and 'Page n'."""
    esc = lambda s: s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    objs = [b"<< /Type /Catalog /Pages 2 0 R >>",
            ("<< /Type /Pages /Kids [%s] /Count %d >>" % (" ".join("%d 0 R" % (4 + 2 * i) for i in range(len(pages))), len(pages))).encode(),
            b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    r, g, b = (c / 255 for c in rgb)
    for i, n in enumerate(pages):
        s = ("%.3f %.3f %.3f rg 0 0 %d %d re f 1 1 1 rg BT /F1 36 Tf 50 %d Td (%s) Tj 0 -60 Td (Page %d) Tj ET"
             % (r, g, b, w, h, h - 100, esc(title), n)).encode()
        objs.append(("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] /Resources << /Font << /F1 3 0 R >> >> /Contents %d 0 R >>"
                     % (w, h, 5 + 2 * i)).encode())
        objs.append(b"<< /Length %d >>\nstream\n" % len(s) + s + b"\nendstream")
    out, offs = b"%PDF-1.4\n", []
    for i, o in enumerate(objs):
        offs.append(len(out))
        out += b"%d 0 obj\n" % (i + 1) + o + b"\nendobj\n"
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1) + b"".join(b"%010d 00000 n \n" % o for o in offs)
    return out + b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)


def png(w, h, rgb):
    """A single-colour RGB PNG."""
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    raw = (b"\0" + bytes(rgb) * w) * h
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")


def words(title, n, w=600, h=800):
    """wordindex/<n>.json of a page made by pdf(): the words with their boxes (y from the bottom)."""
    out, x = [], 50.0
    for line, y in ((title, h - 100), ("Page %d" % n, h - 160)):
        x = 50.0
        for t in line.split(" "):
            x2 = x + 20 * len(t)
            out.append({"t": t, "x1": x, "y1": y - 8, "x2": x2, "y2": y + 28})
            x = x2 + 10
    return json.dumps({"pageWidth": w, "pageHeight": h, "words": out})


def rgb_of(pub, issue_id=0):
    c = bytes.fromhex(pub["color"])
    k = (issue_id % 5) * 12  # issues of one publication get slightly different shades
    return tuple(min(255, v + k) for v in c)


@lru_cache(maxsize=256)
def issue_zip(kind, iid, title, npages, page, rgb, date, preview_pages=0, media=""):
    """kind: 'whole' (<id>.pdf), 'page' (<id>.<page>.pdf, PagesMap.json with page 1), 'preview'.
    media: the issue's media.json text (hotspots per page), put into whole issues."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        put = lambda name, b: z.writestr(zipfile.ZipInfo(name, date + (12, 0, 0)), b, zipfile.ZIP_DEFLATED)
        nums = [page] if kind == "page" else list(range(1, (preview_pages if kind == "preview" else npages) + 1))
        if kind == "page":
            put("%d.%d.pdf" % (iid, page), pdf(title, nums, rgb))
            put("Page_%d.png" % page, png(60, 80, rgb))
            if page == 1:
                put("PagesMap.json", json.dumps({str(n): {"PageNumber": n, "RealPageNumber": n, "DoublePage": False,
                                                          "Box": "{{0, 0}, {600, 800}}"} for n in range(1, npages + 1)}))
        else:
            put("%d.pdf" % iid, pdf(title, nums, rgb))
            if media and kind == "whole":
                put("media.json", media)
        for n in nums:
            put("wordindex/%d.json" % n, words(title, n))
    return buf.getvalue()


def issues():
    """(publication, issue) pairs of the catalogue data."""
    return [(p, i) for p in data("catalog")["publications"] for i in p["issues"]]


def media_of(i):
    """The media.json text of an issue with "media" (its hotspots per page number), else ""."""
    return json.dumps(i["media"]) if i.get("media") else ""


def updated(i, release):
    """The issue's date of its newest server copy: its release, or a later /admin/issue/update."""
    ts = STATE.get("issueUpdates", {}).get(str(i["id"]))
    return max(release, datetime.fromtimestamp(ts, timezone.utc)) if ts else release


def zip_args(p, i):
    d = datetime.strptime(i["release"], "%Y-%m-%d")
    return i["id"], "%s %s" % (p["groupName"], i["name"]), i["pages"], rgb_of(p, i["id"]), (d.year, d.month, d.day)


def catalogue(base=""):
    out = []
    for p in data("catalog")["publications"]:
        docs = []
        for i in p["issues"]:
            d = datetime.strptime(i["release"], "%Y-%m-%d").replace(tzinfo=timezone.utc)
            u = updated(i, d)
            iid, title, n, rgb, date = zip_args(p, i)
            docs.append({"id": iid, "groupId": p["groupId"], "parentId": -1, "name": i["name"], "issue": i["name"].split("/")[0],
                         "pages": n, "pageByPage": p.get("pageByPage", 0), "akamai": p.get("akamai", 0), "hidden": 0,
                         "filetype": "pdf", "compression": "zip", "issue_zip": "%s-%d.zip" % (p["shortname"], iid),
                         "pdf_size": len(issue_zip("whole", iid, title, n, 0, rgb, date, media=media_of(i))), "media_size": 0,
                         "hasMedia": bool(i.get("media")), "pdf_update_ts": int(u.timestamp()), "pdf_update": gmt(u),
                         "media_json_update": gmt(d), "media_update": gmt(d),
                         "release_date_full_ts": int(d.timestamp()), "release_date_full": d.strftime("%d/%m/%y"), "tags": "",
                         "products": [{"productId": "issue.%s.%s" % (p["shortname"], d.strftime("%Y_%m_%d")), "subscriptionPeriod": 1,
                                       "available": 1, "sapId": "", "webprice": p.get("issuePrice", "")}]})
            if i.get("free"):  # also claimable for free: a product id with the app's free prefix "freeIssue."
                docs[-1]["products"].append({"productId": "freeIssue.%s.%s" % (p["shortname"], d.strftime("%Y_%m_%d")),
                                             "subscriptionPeriod": 1, "available": 1, "sapId": "", "webprice": ""})
        docs.sort(key=lambda x: -x["release_date_full_ts"])  # the first document is the latest issue
        # No "shortname": the app merges a publication into the group head its shortname names, and these are all heads.
        out.append({"groupId": p["groupId"], "groupName": p["groupName"], "fullname": p["fullname"],
                    "languageCode": p["languageCode"], "hidden": 0, "eol": 0, "order": p["order"], "localEdition": 0,
                    "groupPicUpdate": docs[0]["pdf_update"], "lastModified": docs[0]["pdf_update_ts"] * 1000,
                    "groupProperties": p["groupProperties"], "products": p["products"], "documents": docs})
        if p.get("avTemplateModified"):  # the group's article template; a new date makes the app fetch it again
            out[-1].update(avTemplateZipUrl=base + "templates/%d.zip" % p["groupId"], avTemplateZipModified=p["avTemplateModified"])
    return out


# ---------------------------------------------------------------- purchases
def payments(udid):
    """Purchase status of a udid: its synced entitlements and redeemed coupons, grouped per product."""
    pays = {}
    for e in bucket("entitlements", udid).values():
        key = (e["product_id"], e["pdf_place_id"], e["pdf_document_id"])
        pay = pays.setdefault(key, {"groupID": e["pdf_place_id"], "issueID": e["pdf_document_id"],
                                    "product": {"productId": e["product_id"], "subscriptionPeriod": e["period"]}, "purchases": []})
        pay["purchases"].append({"days": e["days"], "date": e["date"], "sys": "android", "orderId": e["orderId"],
                                 "transactionId": e["transactionId"], "gpToken": e.get("gpToken", ""),
                                 "originalStoreProductId": e.get("originalStoreProduct", "")})
    for code, c in bucket("coupons", udid).items():  # a redeemed code is listed as "COUPON-<code>"
        pays[code] = {"groupID": c["groupId"], "issueID": -1, "product": {"productId": "COUPON-" + code, "subscriptionPeriod": c["days"]},
                      "purchases": [{"days": c["days"], "date": c["date"], "sys": "coupon", "orderId": c["orderId"]}]}
    return list(pays.values())


def product_period(pid, gid):
    for p in data("catalog")["publications"]:
        if p["groupId"] == gid:
            for pr in p["products"]:
                if pr["productId"].lower() == pid.lower():
                    return pr["subscriptionPeriod"]
    return 1


def sso_keys(account):
    """Entitlement keys of a login account: '<externalId>_<b>_<a>' of each issue 'a/b' of its subscribed groups."""
    keys = list(account.get("products", []))
    for p, i in issues():
        ext = p["groupProperties"].get("externalId")
        if ext in account.get("subscriptions", []) and "/" in i["name"]:
            a, b = i["name"].lower().split("/")[:2]
            keys.append("%s_%s_%s" % (ext, b, a))
    return keys


# ---------------------------------------------------------------- request handling
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "PublisherStandIn/1"

    def do_GET(self): self.dispatch("GET")
    def do_POST(self): self.dispatch("POST")
    def do_HEAD(self): self.dispatch("HEAD")

    def base(self):
        scheme = "https" if isinstance(self.connection, ssl.SSLSocket) else "http"
        return "%s://%s/" % (scheme, self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)

    def dispatch(self, method):
        u = urlsplit(self.path)
        path = re.sub("/+", "/", u.path)
        self.p = {k: v[-1] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        self.files = {}
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        ctype = self.headers.get("Content-Type", "")
        if ctype.startswith("application/x-www-form-urlencoded"):
            self.p.update({k: v[-1] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()})
        elif ctype.startswith("multipart/"):
            msg = BytesParser(policy=email_policy).parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
            for part in msg.iter_parts():
                name, payload = part.get_param("name", header="content-disposition"), part.get_payload(decode=True) or b""
                if part.get_filename():
                    self.files[name] = (part.get_filename(), payload)
                else:
                    self.p[name] = payload.decode("utf-8")
        self.body = body
        with LOCK:
            if STATE.get("outages", {}).get(path, 0) > 0:  # set by /admin/outage
                STATE["outages"][path] -= 1
                save_state()
                return self.reply(503, b"service unavailable", "text/plain", method=method)
        for methods, rx, fn, protected in ROUTES:
            m = re.fullmatch(rx, path)
            if m and method in methods:
                if protected and not self.authorized():
                    return self.reply(401, b"authentication required", "text/plain", {"WWW-Authenticate": 'Basic realm="stand-in"'}, method)
                try:
                    with LOCK:
                        r = fn(self, *m.groups())
                except Exception as ex:  # a fault of the stand-in shows as 500 with its message
                    r = (500, ("%s: %s" % (type(ex).__name__, ex)).encode(), "text/plain")
                return self.reply(*r, method=method) if len(r) < 4 else self.reply(*r[:4], method)
        self.reply(404, b"not found", "text/plain", method=method)

    def authorized(self):
        s = data("settings")
        user, pw = os.environ.get("STUB_HTTP_USER", s.get("httpUser") or ""), os.environ.get("STUB_HTTP_PASSWORD", s.get("httpPassword") or "")
        if not user:
            return True
        got = self.headers.get("Authorization", "")
        return got == "Basic " + base64.b64encode(("%s:%s" % (user, pw)).encode()).decode()

    def reply(self, status, body, ctype="application/json", headers=None, method="GET"):
        headers = dict(headers or {})
        ranged = headers.pop("X-Ranges", None)  # set by handlers whose replies honour a Range header
        m = re.fullmatch(r"bytes=(\d+)-(\d*)", self.headers.get("Range", "").strip())
        if status == 200 and ranged and m:
            start, end = int(m.group(1)), int(m.group(2) or len(body) - 1)
            if start >= len(body):
                status, body, headers = 416, b"", {"Content-Range": "bytes */%d" % len(body)}
            else:
                end = min(end, len(body) - 1)
                status, headers["Content-Range"], body = 206, "bytes %d-%d/%d" % (start, end, len(body)), body[start:end + 1]
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers.items():
            self.send_header(k, v)
        self.end_headers()
        path, slow = re.sub("/+", "/", urlsplit(self.path).path), False
        with LOCK:
            if ranged:  # the last Range asked for each file, for tests of resumed downloads
                bucket("ranges")[path] = self.headers.get("Range", "")
                save_state()
            if status != 401 and STATE.get("slow", {}).get(path, 0) > 0:  # set by /admin/slow
                STATE["slow"][path] -= 1
                save_state()
                slow = True
        if method != "HEAD" and slow:  # the first half, a 2 s stall, then the rest in two pieces
            for piece, pause in ((body[:len(body) // 2], 2), (body[len(body) // 2:len(body) * 3 // 4], 0.3), (body[len(body) * 3 // 4:], 0)):
                self.wfile.write(piece)
                self.wfile.flush()
                threading.Event().wait(pause)
        elif method != "HEAD":
            self.wfile.write(body)


def j(obj, status=200):
    return status, json.dumps(obj).encode("utf-8"), "application/json"


def text(s, status=200):
    return status, s.encode("utf-8"), "text/plain; charset=utf-8"


# config -------------------------------------------------------------------------------------------
def h_config(h, app_id):
    app = data("settings")["apps"].get(app_id)
    if app is None:
        return text("unknown app id", 404)
    b = h.base()
    mtime = datetime.fromtimestamp(max([os.path.getmtime(os.path.join(DATA, "catalog.json"))] + list(STATE.get("issueUpdates", {}).values())), timezone.utc)
    r = app["ratingMinutes"]
    return j([{
        "appId": app_id, "companyId": data("catalog")["companyId"],
        "paymentsList": b + "payments/status?udid=%@", "paymentsBuyV2": b + "payments/sync", "couponCheck": b + "coupon/redeem?udid=%@&code=%@",
        "pushServerUrl": b + "push", "mobileApiUrl": b + "api/mobile",
        "getAppIdUrl": b + "device/appid", "registerDeviceUrl": b + "device/register", "unregisterDeviceUrl": b + "device/unregister",
        "unregisterAllOthersUrl": b + "device/unregister-others", "setResetFlagUrl": b + "device/reset-done",
        "akamaiUrl": b + "cdn/", "androidStoreLink": "market://details?id=" + h.p.get("applicationId", h.p.get("application_id", "")),
        "feedbackEmail": app["feedbackEmail"], "updateText": app["updateText"], "inAppMsg": app["inAppMsg"],
        "minAndroidAppVersion": app["minAndroidAppVersion"], "settings": {"Android": {"minVersion": dict(app.get("minVersionByAndroidRelease", {}), default=app["minAndroidAppVersion"])}},
        "passReset": b + "sso/password",
        "parameters": {"recommended": ",".join(app["recommended"]), "RatingP1": r[0], "RatingP2": r[1], "RatingP3": r[2],
                       "PITCService": b + "cloud/", "PITCContentUrl": b + "cloud/content/"},
        "pubPdfPlacesJSONZIP": b + "catalog/pdfplaces.zip", "pdfPlacesJSONUpdate": gmt(mtime),
    }])


def h_catalogue(h):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        z.writestr("pdfplaces.json", json.dumps(catalogue(h.base())))
    return 200, buf.getvalue(), "application/zip"


# issue files and covers -----------------------------------------------------------------------------
def find_issue(company, gid, iid):
    if int(company) != data("catalog")["companyId"]:
        return None, None
    for p, i in issues():
        if p["groupId"] == int(gid) and i["id"] == int(iid):
            return p, i
    return None, None


def h_file(h, company, gid, iid, name):
    p, i = find_issue(company, gid, iid)
    if not p:
        return text("unknown issue", 404)
    iid, title, n, rgb, date = zip_args(p, i)
    stem = "%s-%d" % (p["shortname"], iid)
    m = re.fullmatch(re.escape(stem) + r"\.(\d+)\.zip", name)
    if name == stem + ".zip":
        body = issue_zip("whole", iid, title, n, 0, rgb, date, media=media_of(i))
    elif m and 1 <= int(m.group(1)) <= n:
        body = issue_zip("page", iid, title, n, int(m.group(1)), rgb, date)
    elif name == stem + ".zip.preview.zip" and int(p["groupProperties"].get("pagesreview", 0)) > 0:
        body = issue_zip("preview", iid, title, n, 0, rgb, date, min(n, int(p["groupProperties"]["pagesreview"])))
    else:
        return text("no such file", 404)
    return 200, body, "application/zip", {"Accept-Ranges": "bytes", "X-Ranges": "1"}


def h_cover(h, company, gid, iid, big):
    p, i = find_issue(company, gid, iid)
    if not p:
        return text("unknown issue", 404)
    w, hh = (300, 400) if big else (150, 200)
    return 200, png(w, hh, rgb_of(p, i["id"])), "image/png"  # named .jpg by the app; image decoders go by content


def h_template(h, gid):
    """A group's article template: index.html with the placeholders the reader fills, and its style sheet."""
    p = next((p for p in data("catalog")["publications"] if p["groupId"] == int(gid) and p.get("avTemplateModified")), None)
    if not p:
        return text("no template", 404)
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        z.writestr("index.html", "<html><head><link rel='stylesheet' href='{{AV_TEMPLATE_BASE_URL}}/style.css'></head><body>"
                                 "<h1>{{title}}</h1><img src=\"{{image}}\"/><div>{{text}}</div><!-- %s %s --></body></html>"
                   % (p["groupName"], p["avTemplateModified"]))
        z.writestr("style.css", "body { color: #%s; }" % p["color"])
    return 200, buf.getvalue(), "application/zip"


# purchases ------------------------------------------------------------------------------------------
def h_status(h):
    return j({"status": "ok", "payments": payments(h.p.get("udid", ""))})


def h_sync(h):
    udid, p = h.p.get("udid", ""), h.p
    if not p.get("product_id"):
        return j([{"status": "error", "statusMessage": "product_id missing", "tryAgain": False}])
    gid, iid, days = int(p.get("pdf_place_id", -1)), int(p.get("pdf_document_id", -1)), int(p.get("days", 0) or 0)
    today = now().strftime("%Y-%m-%d")
    order = p.get("transactionId") or "SO-" + secrets.token_hex(6)
    item = {"product_id": p["product_id"], "pdf_place_id": gid, "pdf_document_id": iid, "days": days,
            "period": product_period(p["product_id"], gid), "date": p.get("date") or today, "orderId": order,
            "transactionId": p.get("transactionId", ""), "gpToken": p.get("gpToken", ""),
            "originalStoreProduct": p.get("originalStoreProduct", ""), "amount": p.get("amount", ""), "currency": p.get("currency", "")}
    bucket("entitlements", udid)[order] = item
    save_state()
    return j([{"status": "ok", "statusMessage": "stored", "tryAgain": False, "currentDate": today, "startDate": item["date"],
               "days": days, "orderId": order, "payments": payments(udid)}])


def h_coupon(h):
    udid, code = h.p.get("udid", ""), h.p.get("code", "")
    c = next((c for c in data("coupons")["coupons"] if c["code"].lower() == code.lower()), None)
    app = h.p.get("applicationId", h.p.get("application_id", ""))
    if c is None:
        return j({"status": "notexists"})
    if c["validFrom"] > now().strftime("%Y-%m-%d"):
        return j({"status": "notvalidyet"})
    if "apps" in c and app not in c["apps"]:
        return j({"status": "notvalidforapp"})
    mine = bucket("coupons", udid)
    if c["code"] not in mine:
        mine[c["code"]] = {"groupId": c["groupId"], "days": c["days"], "date": c.get("from") or now().strftime("%Y-%m-%d"),
                           "orderId": "CP-" + secrets.token_hex(6)}
        save_state()
    return j({"status": "ok", "orderId": mine[c["code"]]["orderId"]})


# devices ----------------------------------------------------------------------------------------------
def h_appid(h):
    udid = h.p.get("udid")
    if not udid:
        return j({"status": "error", "error": "udid missing"})
    dev, new = bucket("devices").get(udid), False
    if dev is None:
        dev, new = {"appId": "A" + secrets.token_hex(8)}, True
        bucket("devices")[udid] = dev
        bucket("registrations").setdefault(dev["appId"], {})[udid] = True
    if h.p.get("p4pssoId") and not dev.get("reset"):
        dev["ssoId"] = h.p["p4pssoId"]
    login = next((t for t in bucket("ssoTokens").values() if t.get("deviceId") == md5(udid + "_abo")), None)
    if login and not dev.get("reset"):  # a subscription login from this device links it to the account
        dev["ssoId"] = sso_id(login["email"])
    dev["push"] = h.p.get("push_enabled", "0")
    save_state()
    r = {"status": "ok", "appId": dev["appId"], "currentDate": now().astimezone(BERLIN).strftime("%Y-%m-%d %H:%M:%S")}
    if "ssoId" in dev:
        r["p4pssoId"] = dev["ssoId"]
    if new:
        r["new"] = 1
    if dev.get("reset"):
        r["reset"] = 1
    return j(r)


def sso_id(email):
    return "S" + md5(email.lower())[:12]


def h_reset_done(h):
    """The app confirms that it followed a reset (config setResetFlagUrl)."""
    dev = bucket("devices").get(h.p.get("udid", ""))
    if dev is None:
        return j({"status": "error", "error": "unknown udid"})
    dev.pop("reset", None)
    save_state()
    return j({"status": "ok"})


def h_admin_reset(h):
    """Admin: the device gets a new app id without account link (its logins end); its next registration answers reset:1."""
    udid = h.p.get("udid", "")
    dev = bucket("devices").get(udid)
    if dev is None:
        return j({"status": "error", "error": "unknown udid"})
    for t, login in list(bucket("ssoTokens").items()):
        if login.get("deviceId") == md5(udid + "_abo"):
            del STATE["ssoTokens"][t]
    bucket("registrations").get(dev["appId"], {}).pop(udid, None)
    dev.pop("ssoId", None)
    dev.update(appId="A" + secrets.token_hex(8), reset=True)
    bucket("registrations").setdefault(dev["appId"], {})[udid] = True
    save_state()
    return j({"status": "ok", "appId": dev["appId"]})


def h_admin_outage(h):
    """Admin: the next <count> requests to <path> are answered 503."""
    bucket("outages")[h.p.get("path", "")] = int(h.p.get("count", 1))
    save_state()
    return j({"status": "ok"})


def h_admin_slow(h):
    """Admin: the next <count> replies at <path>, password challenges aside, stall for 2 s halfway (a download to stop, a reply still being read)."""
    bucket("slow")[h.p.get("path", "")] = int(h.p.get("count", 1))
    save_state()
    return j({"status": "ok"})


def h_admin_issue_update(h):
    """Admin: issue <id> gets a newer server copy (its pdf_update becomes now)."""
    bucket("issueUpdates")[h.p.get("id", "")] = int(now().timestamp())
    save_state()
    return j({"status": "ok"})


def h_admin_forget_purchases(h):
    """Admin: the udid's synced entitlements and redeemed coupons are dropped, so that a test leaves none behind."""
    udid = h.p.get("udid", "")
    STATE.get("entitlements", {}).pop(udid, None)
    STATE.get("coupons", {}).pop(udid, None)
    save_state()
    return j({"status": "ok"})


def h_device(h, op):
    udid, app_id = h.p.get("udid"), h.p.get("appid")
    regs = bucket("registrations")
    if not udid or app_id not in regs:
        return j({"status": "error", "error": "unknown appid"})
    if op == "register":
        regs[app_id][udid] = True
    elif op == "unregister":
        if not regs[app_id].pop(udid, None):
            return j({"status": "error", "error": "device not registered for this appid"})
    else:  # unregister-others: this udid stays the only device of the app id
        regs[app_id] = {udid: True}
    save_state()
    return j({"status": "ok"})


# push, push channels, in-app messages ---------------------------------------------------------------------
def h_channels(h):
    ch = bucket("pushChannels", h.p.get("udid", ""))
    if h.command == "POST":
        ch.update(json.loads(h.p.get("channels") or "{}"))
        save_state()
    return j({"inapp": ch.get("inapp", 1)})


def h_push_confirm(h):
    if not h.p.get("trackId"):
        return j([{"status": "ERROR", "error": "trackId missing"}])
    bucket("pushOpened", h.p.get("udid", ""))[h.p["trackId"]] = gmt(now())
    save_state()
    return j([{"status": "OK"}])


def h_inapp_get(h):
    app, seen, out = h.p.get("applicationId", ""), bucket("inappConfirmed", h.p.get("udid", "")), []
    for m in data("messages")["messages"]:
        if "apps" in m and app not in m["apps"]:
            continue
        confirmed = str(m["id"]) in seen
        hours = m.get("resendAfterHours", -1)
        if confirmed and (hours <= 0 or now() - datetime.fromisoformat(seen[str(m["id"])]) < timedelta(hours=hours)):
            continue  # confirmed by this udid and not due again
        msg = h.base() + "push/msg/inappmsg/content/%d" % m["id"] if m["type"] == "HTML" else m["msg"]
        out.append({"id": m["id"], "msg": msg, "format": m["format"], "type": m["type"], "resendAfterHours": hours})
    return j([{"status": "ok", "messages": out}])


def h_inapp_confirm(h):
    mid = h.p.get("msgId", "")
    if not any(str(m["id"]) == mid for m in data("messages")["messages"]):
        return j([{"status": "error", "error": "unknown message"}])
    bucket("inappConfirmed", h.p.get("udid", ""))[mid] = now().isoformat()
    save_state()
    return j([{"status": "ok"}])


def h_inapp_content(h, mid):
    m = next((m for m in data("messages")["messages"] if m["id"] == int(mid) and m["type"] == "HTML"), None)
    return (200, m["html"].encode("utf-8"), "text/html; charset=utf-8") if m else text("unknown message", 404)


def h_mobile(h):
    op = h.p.get("opcode", "")
    st = bucket("mobile", h.p.get("udid", ""))  # per device; appid is the app's config id
    if op == "register" and h.p.get("token"):
        st["token"] = h.p["token"]
    elif op in ("setpushstateon", "setpushstateoff"):
        st["state"] = op == "setpushstateon"
    elif op != "getpushstate":
        return j({"errorCode": "ERROR", "error": "unknown opcode or missing token"})
    save_state()
    return j({"errorCode": "OK", "state": "true" if st.get("state", True) else "false"})


# cloud bookmarks ------------------------------------------------------------------------------------------
def owner(h):
    return h.p.get("ssoId") or h.p.get("appId")


def folder(who):
    return md5(who + data("settings")["cloudSecret"])


def h_kvstore(h):
    who = owner(h)
    if not who:
        return j({"errorCode": "ERROR", "error": "appId missing"}, 400)
    kv = bucket("kv", who)
    for entry in json.loads(h.p.get("data") or "[]"):
        for k, v in entry.items():
            if v == "":
                kv.pop(k, None)
            else:
                kv[k] = v
    save_state()
    return j([{k: v} for k, v in sorted(kv.items())])


def h_add(h):
    who = owner(h)
    if not who or "package" not in h.files:
        return j({"errorCode": "ERROR", "error": "appId or package missing"})
    name, blob = os.path.basename(h.files["package"][0]), h.files["package"][1]
    d = os.path.join(RUN, "cloud", folder(who))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, name), "wb") as f:
        f.write(blob)
    bucket("files", folder(who))[name] = {"name": name, "lastModified": gmt(now()), "metadata": json.loads(h.p.get("metadata") or "{}")}
    save_state()
    return j({"errorCode": "OK", "error": ""})


def h_del(h):
    who, name = owner(h), os.path.basename(h.p.get("package", ""))
    files = bucket("files", folder(who or ""))
    if not who or name not in files:
        return j({"errorCode": "ERROR", "error": "no such package"})
    del files[name]
    try:
        os.remove(os.path.join(RUN, "cloud", folder(who), name))
    except FileNotFoundError:
        pass
    save_state()
    return j({"errorCode": "OK", "error": ""})


def h_merge(h):
    app_id, sso = h.p.get("appId"), h.p.get("ssoId")
    if not app_id or not sso:
        return j({"errorCode": "ERROR", "error": "appId and ssoId needed"})
    bucket("kv", sso).update(STATE.get("kv", {}).pop(app_id, {}))
    src, dst = folder(app_id), folder(sso)
    for name, meta in STATE.get("files", {}).pop(src, {}).items():
        os.makedirs(os.path.join(RUN, "cloud", dst), exist_ok=True)
        os.replace(os.path.join(RUN, "cloud", src, name), os.path.join(RUN, "cloud", dst, name))
        bucket("files", dst)[name] = meta
    save_state()
    return j({"errorCode": "OK", "error": ""})


def h_content(h, hashdir, name):
    files = STATE.get("files", {}).get(hashdir, {})
    if name == "index.json":
        return j(list(files.values()))
    if name not in files:
        return text("no such file", 404)
    with open(os.path.join(RUN, "cloud", hashdir, name), "rb") as f:
        return 200, f.read(), "application/octet-stream"


# subscription login -----------------------------------------------------------------------------------------
def new_token(email, h):
    t = secrets.token_hex(16)
    bucket("ssoTokens")[t] = {"email": email, "appId": h.p.get("appId", ""), "deviceId": h.p.get("deviceId", ""), "issued": gmt(now())}
    save_state()
    return text(t)


def h_login(h):
    acc = next((a for a in data("accounts")["accounts"] if a["email"].lower() == h.p.get("username", "").lower()), None)
    if not acc or acc["password"] != h.p.get("password"):
        return text("invalid username or password", 401)
    return new_token(acc["email"], h)


def token_account(h):
    t = bucket("ssoTokens").get(h.p.get("token", ""))
    return t and next((a for a in data("accounts")["accounts"] if a["email"] == t["email"]), None)


def h_refresh(h):
    acc = token_account(h)
    if not acc:
        return text("invalid token", 401)
    del STATE["ssoTokens"][h.p["token"]]
    return new_token(acc["email"], h)


def h_products(h):
    acc = token_account(h)
    return j(sso_keys(acc)) if acc else text("invalid token", 401)


def h_logout(h):
    if not token_account(h):
        return text("invalid token", 401)
    del STATE["ssoTokens"][h.p["token"]]
    save_state()
    return text("ok")


def h_password_page(h):
    return 200, b"<html><body><p>Password reset is not offered by the local stand-in server.</p></body></html>", "text/html; charset=utf-8"


# tracking ------------------------------------------------------------------------------------------------
def h_track(h):
    """AppCore posts one JSON event {event, time, args, params} with the X-Tracking-Client header."""
    try:
        event = json.loads(h.body or b"null")
    except ValueError:
        return j({"status": "error", "error": "body is not JSON"}, 400)
    entry = {"received": gmt(now()), "client": h.headers.get("X-Tracking-Client"), "query": h.p, "event": event}
    with open(os.path.join(RUN, "tracking.log"), "a", encoding="utf-8") as f:
        f.write(json.dumps(entry) + "\n")
    return j({"status": "ok"})


G, P, GP = ("GET", "HEAD"), ("POST",), ("GET", "HEAD", "POST")
FILES = r"/(?:pdf|cdn)/published/company/(\d+)/pdfplace/(\d+)"
ROUTES = [  # methods, path pattern, handler, needs the HTTP user/password of the app's default client
    (G, r"/config/([^/]+)", h_config, True),
    (G, r"/catalog/pdfplaces\.zip", h_catalogue, True),
    (G, FILES + r"/files/(\d+)/([^/]+)", h_file, True),
    (G, FILES + r"/pages/(\d+)/pdf-\d+-page-0-cover(-big)?\.jpg", h_cover, False),
    (G, r"/templates/(\d+)\.zip", h_template, False),
    (G, r"/payments/status", h_status, True),
    (P, r"/payments/sync", h_sync, True),
    (P, r"/coupon/redeem", h_coupon, True),
    (G, r"/device/appid", h_appid, True),
    (G, r"/device/(register|unregister|unregister-others)", h_device, True),
    (G, r"/device/reset-done", h_reset_done, True),
    (G, r"/admin/device/reset", h_admin_reset, False),
    (G, r"/admin/outage", h_admin_outage, False),
    (G, r"/admin/slow", h_admin_slow, False),
    (G, r"/admin/issue/update", h_admin_issue_update, False),
    (G, r"/admin/purchases/forget", h_admin_forget_purchases, False),
    (GP, r"/push/channels", h_channels, True),
    (P, r"/push/msg/pushmsg/confirm", h_push_confirm, True),
    (P, r"/push/msg/inappmsg/get", h_inapp_get, True),
    (P, r"/push/msg/inappmsg/confirm", h_inapp_confirm, True),
    (G, r"/push/msg/inappmsg/content/(\d+)", h_inapp_content, False),
    (G, r"/api/mobile", h_mobile, True),
    (P, r"/cloud/kvstore", h_kvstore, True),
    (P, r"/cloud/add", h_add, True),
    (G, r"/cloud/del", h_del, True),
    (G, r"/cloud/merge", h_merge, True),
    (G, r"/cloud/content/([0-9a-f]{32})/([^/]+)", h_content, True),
    (P, r"/sso/login", h_login, False),
    (P, r"/sso/refresh", h_refresh, False),
    (G, r"/sso/products", h_products, False),
    (P, r"/sso/logout", h_logout, False),
    (G, r"/sso/password", h_password_page, False),
    (P, r"/track", h_track, False),
]


# ---------------------------------------------------------------- HTTP and TLS on one port
class Server(ThreadingHTTPServer):
    daemon_threads = True

    def finish_request(self, sock, addr):
        sock.settimeout(60)
        try:
            if sock.recv(1, socket.MSG_PEEK) == b"\x16":  # TLS handshake record
                sock = self.tls.wrap_socket(sock, server_side=True)
            self.RequestHandlerClass(sock, addr, self)
        except (OSError, ssl.SSLError):
            pass
        finally:
            sock.close()


def make_certificate():
    """Self-signed certificate for 127.0.0.1/localhost and a PKCS12 trust store holding it."""
    key, cert, store = (os.path.join(RUN, n) for n in ("key.pem", "cert.pem", "truststore.p12"))
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-keyout", key, "-out", cert,
                    "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost"], check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "publisher-stand-in", "-file", cert, "-keystore", store,
                    "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    return ctx, store


def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("STUB_PORT", 8089))
    os.makedirs(RUN, exist_ok=True)
    srv = Server(("127.0.0.1", port), Handler)
    srv.tls, store = make_certificate()
    print("publisher stand-in on http://127.0.0.1:%d/ (https on the same port)" % port, flush=True)
    print("JVM trust: -Djavax.net.ssl.trustStore=%s -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12" % store, flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
