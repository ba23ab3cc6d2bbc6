"""Stand-in for the servers of the player's maker and the public look-ups the player calls.

Not the real services: a small server on this machine that answers from the files of its data
folder and from what clients posted to it (Python 3 standard library only). Paths it answers:

  /portal/api/{upload,checkin,playlist,playlist_ack,heartbeat}.php   the device portal
  /portal/upload-playlist/  the page where a user uploads a playlist for a device (upload.php)
  /releases/                the release listing (links to the files in DATA/releases)
  /trial-feedback           the mid-trial survey (appended to DATA/received/trial-feedback.jsonl)
  /diagnostics              diagnostics (appended to DATA/received/diagnostics.jsonl)
  /metadata/...             movie look-ups: /search (DATA/metadata/search/*.json, one result each),
                            /suggestion/x/NAME.json and /api/rest_v1/page/summary/TITLE (files)
  /mooremetrics/...         /domains/D/items?search= and /recommend (DATA/mooremetrics/D.json)
  /sports/...               scoreboards: /sports/apis/site/v2/sports/PATH is DATA/sports/PATH.json

The portal keeps one folder per device, DATA/portal/<mac as 12 hex digits>/: playlist.m3u or
playlist.json (what was uploaded for the device; upload.php?mac=...&name=... stores a posted body
there, as JSON fields or M3U text; removing it deletes the device's copy) and device.json (what the
device posted). It holds no
activation and no trial days, so its heartbeat reports none. An assignment goes out encrypted for the device's public key
(RSA-OAEP SHA-256 wrapping an AES-GCM key) once the device has signed the portal's challenge.
There is no entitlement service: nothing here grants access.

Run alone: python3 stubs/player-servers/backend.py --port N --data DIR
"""

import argparse
import base64
import hashlib
import json
import os
import re
import secrets
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

PREFIXES = ("/portal/", "/releases", "/trial-feedback", "/diagnostics", "/metadata/", "/mooremetrics/", "/sports/")
_challenges = {}


def handle(handler, data=None):
    """Answers handler's request when its path is one of this stand-in's; False otherwise."""
    data = handler.data if data is None else data
    url = urlsplit(handler.path)
    if not url.path.startswith(PREFIXES):
        return False
    length = int(handler.headers.get("Content-Length") or 0)
    body = handler.rfile.read(length) if length else b""
    query = {k: v[-1] for k, v in parse_qs(url.query).items()}
    form = dict(query)
    if "form-urlencoded" in (handler.headers.get("Content-Type") or ""):
        form.update({k: v[-1] for k, v in parse_qs(body.decode()).items()})
    status, answer = route(url.path, handler.command, query, form, body, data)
    payload = answer.encode() if isinstance(answer, str) else json.dumps(answer).encode()
    handler.send_response(status)
    handler.send_header("Content-Type", "text/html" if isinstance(answer, str) else "application/json")
    handler.send_header("Content-Length", str(len(payload)))
    handler.end_headers()
    handler.wfile.write(payload)
    return True


def route(path, method, query, form, body, data):
    if path.startswith("/portal/"):
        return portal(path.rsplit("/", 1)[-1], method, query, form, body, data)
    if path.startswith("/releases"):
        names = sorted(os.listdir(os.path.join(data, "releases"))) if os.path.isdir(os.path.join(data, "releases")) else []
        return 200, "<html><body>\n" + "".join('<a href="%s">%s</a>\n' % (n, n) for n in names) + "</body></html>\n"
    if path in ("/trial-feedback", "/diagnostics") and method == "POST":
        json.loads(body)
        append(data, path[1:] + ".jsonl", body.decode())
        return 200, {"ok": True}
    if path.startswith("/metadata/"):
        return metadata(path[len("/metadata"):], query, data)
    if path.startswith("/mooremetrics/"):
        return moore(path[len("/mooremetrics"):], query, body, data)
    if path.startswith("/sports/"):
        name = unquote(path[len("/sports/"):]).replace("apis/site/v2/sports/", "", 1)
        return document(os.path.join(data, "sports", name + ".json"))
    return 404, {"error": "not found"}


# ── Portal

def mac_key(mac):
    return re.sub(r"[^0-9a-f]", "", (mac or "").lower())


def device_dir(data, mac):
    return os.path.join(data, "portal", mac_key(mac))


def read_json(path, default=None):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return default


def write_json(path, value):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        json.dump(value, f, indent=1)


def append(data, name, line):
    os.makedirs(os.path.join(data, "received"), exist_ok=True)
    with open(os.path.join(data, "received", name), "a", encoding="utf-8") as f:
        f.write(json.dumps(json.loads(line)) + "\n")


def assignment(folder):
    """The uploaded playlist of a device folder as the portal's assignment fields, with its time."""
    m3u, js = os.path.join(folder, "playlist.m3u"), os.path.join(folder, "playlist.json")
    if os.path.isfile(js):
        fields = read_json(js, {})
        fields.setdefault("type", "url" if "playlistUrl" in fields else "xtream" if "serverUrl" in fields else "file")
        return fields, os.path.getmtime(js)
    if os.path.isfile(m3u):
        with open(m3u, encoding="utf-8") as f:
            return {"type": "file", "name": "Portal playlist", "m3uContent": f.read()}, os.path.getmtime(m3u)
    return None, 0


def iso(seconds):
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(seconds))


UPLOAD_PAGE = """<html><body><h1>Upload a playlist to your device</h1>
<form method="post" action="/portal/api/upload.php">
<p>Device MAC address <input name="mac"> Playlist name <input name="name"></p>
<p><textarea name="playlist" rows="20" cols="100" placeholder="#EXTM3U ..."></textarea></p>
<p><input type="submit" value="Upload"></p></form></body></html>
"""


def portal(name, method, query, form, body, data):
    if name == "" and method == "GET":
        return 200, UPLOAD_PAGE
    mac = form.get("mac", "")
    if not mac_key(mac):
        return 400, {"ok": False, "error": "mac required"}
    folder = device_dir(data, mac)
    device = read_json(os.path.join(folder, "device.json"), {})
    fields, uploaded = assignment(folder)
    assignment_id = "%s-%d" % (mac_key(mac), int(uploaded)) if fields else None
    if name == "upload.php" and method == "POST":
        text = form.get("playlist", body.decode("utf-8"))
        uploaded = json.loads(text) if text.lstrip().startswith("{") else {"type": "file", "m3uContent": text}
        uploaded.setdefault("name", form.get("name") or "Portal playlist")
        if os.path.exists(os.path.join(folder, "playlist.m3u")):
            os.remove(os.path.join(folder, "playlist.m3u"))
        write_json(os.path.join(folder, "playlist.json"), uploaded)
        return 200, {"ok": True, "mac": mac}
    if name in ("checkin.php", "heartbeat.php") and method == "POST":
        device.update({k: v for k, v in form.items() if k not in ("_",)})
        device["last_seen"] = iso(time.time())
        write_json(os.path.join(folder, "device.json"), device)
        if name == "checkin.php":
            return 200, {"ok": True}
        # It holds no activation and no trial days, so it reports none: access stays the entitlement
        # service's to grant.
        answer = {"ok": True, "online": True}
        # A new upload, or the removal of one the device took, is a refresh for it.
        answer["playlist_refresh_available"] = device.get("acknowledged") != assignment_id
        if answer["playlist_refresh_available"] and fields:
            answer["playlist_refresh_requested_at"] = iso(uploaded)
        latest = latest_release(data)
        if latest:
            answer["latest_version"] = latest
            answer["update_available"] = version_key(latest) > version_key(form.get("version", ""))
        return 200, answer
    if name == "playlist.php" and method == "GET" and query.get("challenge"):
        if not device.get("assignment_public_key"):
            return 200, {"ok": False, "error": "device not checked in"}
        challenge_id, challenge = secrets.token_hex(8), secrets.token_urlsafe(24)
        _challenges[challenge_id] = (mac_key(mac), challenge)
        return 200, {"challenge_id": challenge_id, "challenge": challenge}
    if name == "playlist.php" and method == "POST":
        issued = _challenges.pop(form.get("challenge_id", ""), None)
        key = public_key(device.get("assignment_public_key", ""))
        if not issued or issued[0] != mac_key(mac) or not key or not verify(key, issued[1].encode(), form.get("signature", "")):
            return 403, {"ok": False, "error": "challenge not signed"}
        if not fields:
            # The device's playlist was removed from the portal: it deletes its copy.
            if device.pop("acknowledged", None):
                write_json(os.path.join(folder, "device.json"), device)
                return 200, {"ok": True, "assigned": False, "delete_playlist": True}
            return 200, {"ok": True, "assigned": False}
        token = hashlib.sha256((assignment_id + device["assignment_public_key"]).encode()).hexdigest()[:32]
        plain = dict(fields, version=1, assignmentId=assignment_id, ackToken=token)
        return 200, dict(encrypt(key, assignment_id, json.dumps(plain).encode()), ok=True, assigned=True,
                         encrypted=True, assignment_id=assignment_id)
    if name == "playlist_ack.php" and method == "POST":
        token = hashlib.sha256((str(assignment_id) + device.get("assignment_public_key", "")).encode()).hexdigest()[:32]
        if not fields or form.get("assignment_id") != assignment_id or form.get("ack_token") != token:
            return 200, {"ok": False}
        device["acknowledged"] = assignment_id
        write_json(os.path.join(folder, "device.json"), device)
        return 200, {"ok": True}
    return 404, {"ok": False, "error": "unknown portal request"}


def version_key(version):
    parts = version.split(".")
    return tuple(int(p) for p in parts) if len(parts) == 3 and all(p.isdigit() for p in parts) else (-1,)


def latest_release(data):
    folder = os.path.join(data, "releases")
    names = os.listdir(folder) if os.path.isdir(folder) else []
    versions = [m.group(1) for m in (re.match(r"DorbeZa-v(\d+\.\d+\.\d+)-release\.apk$", n) for n in names) if m]
    return max(versions, key=version_key) if versions else None


# ── Look-ups

def document(path):
    value = read_json(path)
    return (200, value) if value is not None else (404, {"error": "not found"})


def words(text):
    return set(re.sub(r"[^a-z0-9 ]", " ", (text or "").lower()).split())


def metadata(path, query, data):
    if path == "/search":
        folder = os.path.join(data, "metadata", "search")
        wanted = words(query.get("term"))
        kind = {"movie": "feature-movie", "tvShow": "tv-episode"}.get(query.get("media"), "")
        results = []
        for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
            item = read_json(os.path.join(folder, name), {})
            title = " ".join([item.get("trackName", ""), item.get("collectionName", "")])
            if (not kind or item.get("kind") == kind) and wanted and wanted & words(title):
                results.append(item)
        results = results[: int(query.get("limit", 50))]
        return 200, {"resultCount": len(results), "results": results}
    if path.startswith("/suggestion/"):
        return document(os.path.join(data, "metadata", "suggestion", unquote(path.rsplit("/", 1)[-1])))
    if path.startswith("/api/rest_v1/page/summary/"):
        return document(os.path.join(data, "metadata", "summary", unquote(path.rsplit("/", 1)[-1]) + ".json"))
    return 404, {"error": "not found"}


def moore(path, query, body, data):
    match = re.match(r"/domains/([^/]+)/items$", path)
    if match:
        items = read_json(os.path.join(data, "mooremetrics", match.group(1) + ".json"), [])
        wanted = words(query.get("search"))
        found = [i for i in items if wanted & words(i.get("label"))][: int(query.get("limit", 20))]
        return 200, {"items": [{"slug": i["slug"], "label": i.get("label", "")} for i in found]}
    if path == "/recommend":
        asked = json.loads(body)
        items = read_json(os.path.join(data, "mooremetrics", asked.get("domain", "") + ".json"), [])
        liked = set(asked.get("items", []))
        scores = {}
        for item in items:
            if item["slug"] in liked:
                for slug in item.get("related", []):
                    if slug not in liked:
                        scores[slug] = scores.get(slug, 0) + 1
        labels = {i["slug"]: i.get("label", "") for i in items}
        ranked = sorted(scores, key=lambda s: (-scores[s], s))[: int(asked.get("limit", 20))]
        return 200, {"recommendations": [{"item": s, "label": labels.get(s, s), "score": scores[s]} for s in ranked]}
    return 404, {"error": "not found"}


# ── RSA (SPKI public key, PKCS#1 v1.5 SHA-256 signatures, OAEP SHA-256) and AES-GCM

def der(data, at):
    """(tag, content start, content end) of the DER element at offset at."""
    tag, length, at = data[at], data[at + 1], at + 2
    if length & 0x80:
        count = length & 0x7F
        length, at = int.from_bytes(data[at:at + count], "big"), at + count
    return tag, at, at + length


def public_key(spki_base64):
    try:
        spki = base64.b64decode(spki_base64)
        _, start, _ = der(spki, 0)
        _, _, alg_end = der(spki, start)
        _, bits, _ = der(spki, alg_end)
        _, seq, _ = der(spki, bits + 1)
        _, n_start, n_end = der(spki, seq)
        _, e_start, e_end = der(spki, n_end)
        return int.from_bytes(spki[n_start:n_end], "big"), int.from_bytes(spki[e_start:e_end], "big")
    except (ValueError, IndexError):
        return None


def verify(key, message, signature_base64):
    n, e = key
    size = (n.bit_length() + 7) // 8
    try:
        signed = pow(int.from_bytes(base64.b64decode(signature_base64), "big"), e, n).to_bytes(size, "big")
    except (ValueError, OverflowError):
        return False
    digest_info = bytes.fromhex("3031300d060960864801650304020105000420") + hashlib.sha256(message).digest()
    return signed == b"\x00\x01" + b"\xff" * (size - 3 - len(digest_info)) + b"\x00" + digest_info


def mgf1(seed, length):
    out = b"".join(hashlib.sha256(seed + i.to_bytes(4, "big")).digest() for i in range((length + 31) // 32))
    return out[:length]


def oaep_encrypt(key, message):
    n, e = key
    size = (n.bit_length() + 7) // 8
    block = hashlib.sha256(b"").digest() + b"\x00" * (size - len(message) - 66) + b"\x01" + message
    seed = secrets.token_bytes(32)
    masked_block = bytes(a ^ b for a, b in zip(block, mgf1(seed, len(block))))
    masked_seed = bytes(a ^ b for a, b in zip(seed, mgf1(masked_block, 32)))
    return pow(int.from_bytes(b"\x00" + masked_seed + masked_block, "big"), e, n).to_bytes(size, "big")


def _sbox():
    box, p, q = [0] * 256, 1, 1
    box[0] = 0x63
    while True:
        p = (p ^ (p << 1) ^ (0x1B if p & 0x80 else 0)) & 0xFF
        q ^= q << 1
        q ^= q << 2
        q ^= q << 4
        q &= 0xFF
        if q & 0x80:
            q ^= 0x09
        rot = lambda v, s: ((v << s) | (v >> (8 - s))) & 0xFF
        box[p] = q ^ rot(q, 1) ^ rot(q, 2) ^ rot(q, 3) ^ rot(q, 4) ^ 0x63
        if p == 1:
            return box


SBOX = _sbox()


def xtime(b):
    return ((b << 1) ^ 0x1B) & 0xFF if b & 0x80 else b << 1


def aes128_keys(key):
    words_ = [list(key[i:i + 4]) for i in range(0, 16, 4)]
    rcon = 1
    for i in range(4, 44):
        word = list(words_[i - 1])
        if i % 4 == 0:
            word = [SBOX[b] for b in word[1:] + word[:1]]
            word[0] ^= rcon
            rcon = xtime(rcon)
        words_.append([a ^ b for a, b in zip(words_[i - 4], word)])
    return [sum(words_[r * 4:r * 4 + 4], []) for r in range(11)]


def aes128_block(keys, block):
    s = [a ^ b for a, b in zip(block, keys[0])]
    for r in range(1, 11):
        s = [SBOX[b] for b in s]
        s = [s[(i + 4 * (i % 4)) % 16] for i in range(16)]
        if r < 10:
            mixed = []
            for c in range(4):
                a = s[c * 4:c * 4 + 4]
                t = a[0] ^ a[1] ^ a[2] ^ a[3]
                mixed += [a[i] ^ t ^ xtime(a[i] ^ a[(i + 1) % 4]) for i in range(4)]
            s = mixed
        s = [a ^ b for a, b in zip(s, keys[r])]
    return bytes(s)


def gf_mult(x, y):
    z, r = 0, 0xE1 << 120
    for i in range(127, -1, -1):
        if (y >> i) & 1:
            z ^= x
        x = (x >> 1) ^ r if x & 1 else x >> 1
    return z


def ghash(h, aad, cipher):
    y = 0
    padded = lambda b: b + b"\x00" * (-len(b) % 16)
    blocks = padded(aad) + padded(cipher) + (len(aad) * 8).to_bytes(8, "big") + (len(cipher) * 8).to_bytes(8, "big")
    for i in range(0, len(blocks), 16):
        y = gf_mult(y ^ int.from_bytes(blocks[i:i + 16], "big"), h)
    return y


def aes_gcm_encrypt(key, iv, aad, plain):
    keys = aes128_keys(key)
    h = int.from_bytes(aes128_block(keys, bytes(16)), "big")
    counter = lambda n: iv + n.to_bytes(4, "big")
    stream = b"".join(aes128_block(keys, counter(2 + i // 16)) for i in range(0, len(plain), 16))
    cipher = bytes(a ^ b for a, b in zip(plain, stream))
    tag = ghash(h, aad, cipher) ^ int.from_bytes(aes128_block(keys, counter(1)), "big")
    return cipher + tag.to_bytes(16, "big")


def encrypt(key, assignment_id, plain):
    aes_key, iv = secrets.token_bytes(16), secrets.token_bytes(12)
    b64 = lambda b: base64.b64encode(b).decode()
    return {"wrapped_key": b64(oaep_encrypt(key, aes_key)), "iv": b64(iv),
            "ciphertext": b64(aes_gcm_encrypt(aes_key, iv, assignment_id.encode(), plain))}


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--data", required=True)
    args = parser.parse_args()

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            if not handle(self, args.data):
                self.send_error(404)

        do_POST = do_GET

    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
