#!/usr/bin/env python3
"""Stand-in for the drive server that the DrataZa Drive app talks to (NOT the real server).

A small local stub written from the calls in src/main/java/com/drataza/drive/ApiClient.kt.
Files are plain files under the data folder; tokens, vault and Telegram sign-in state live
in memory. Telegram is faked: the login code is printed here instead of being sent. Start:

    python3 stubs/drive_server.py --port 8765 --user admin --password admin \\
        --data /tmp/drive-data --tg-2fa secret      (--tg-2fa "" means no 2FA password)
"""
import argparse
import hashlib
import hmac
import io
import json
import mimetypes
import os
import re
import secrets
import shutil
import time
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

UPLOADS = ".uploads"  # hidden temp folder inside the data folder
ENC = "/Encrypted"
SIGN_TTL = 6 * 3600  # seconds a signed file URL stays valid
SECRET = secrets.token_bytes(32)  # per-process signing key
ARGS = DATA = BASE = None
TOKENS = set()
UPLOAD_STATE = {}  # uploadId -> {"path", "size", "mtime", "tmp"}
VAULT = {"enabled": False, "unlocked": False, "mode": "vault", "salt": b"", "hash": b""}
TG = {"apiId": None, "apiHash": None, "phone": None, "code": None, "codeOk": False, "authorized": False}


class ApiError(Exception):
    def __init__(self, status, msg):
        super().__init__(msg)
        self.status, self.msg = status, msg


def fail_if(cond, status, msg):
    if cond:
        raise ApiError(status, msg)


def is_enc(dp):
    return dp == ENC or dp.startswith(ENC + "/")


def vault_locked():
    return VAULT["enabled"] and not VAULT["unlocked"]


def resolve(p):
    """Drive path -> (normalised drive path, real path); 400 if it leaves the data folder,
    423 if it lies at/under /Encrypted while the vault is locked."""
    fail_if(not isinstance(p, str) or not p.strip(), 400, "Missing path")
    full = os.path.normpath(os.path.join(DATA, p.lstrip("/")))
    fail_if(full != DATA and not full.startswith(DATA + os.sep), 400, "Invalid path")
    rel = os.path.relpath(full, DATA).replace(os.sep, "/")
    dp = "/" if rel == "." else "/" + rel
    fail_if(dp.split("/")[1] == UPLOADS, 400, "Invalid path")
    fail_if(is_enc(dp) and vault_locked(), 423, "Vault is locked")
    return dp, full


def join(dp, name):
    return ("" if dp == "/" else dp) + "/" + name


def resolve_dir(p):
    dp, full = resolve(p)
    fail_if(not os.path.isdir(full), 404, "Not found")
    return dp, full


def mime_of(full):
    return mimetypes.guess_type(full)[0] or "application/octet-stream"


def entry(dp, full):
    st, is_dir = os.stat(full), os.path.isdir(full)
    return {"path": dp, "name": dp.rsplit("/", 1)[1], "type": "dir" if is_dir else "file",
            "size": 0 if is_dir else st.st_size,
            "mime": "inode/directory" if is_dir else mime_of(full),
            "encrypted": is_enc(dp), "mtime": int(st.st_mtime * 1000)}


def sort_entries(entries):
    return sorted(entries, key=lambda e: (e["type"] != "dir", e["name"].lower(), e["name"]))


def descend(dp, full, skip_locked=True):
    """Yield (drive path, real path, is_dir) for everything below a folder."""
    for e in os.scandir(full):
        cdp = join(dp, e.name)
        if cdp == "/" + UPLOADS:
            continue
        is_dir = e.is_dir(follow_symlinks=False)
        yield cdp, e.path, is_dir
        if is_dir and not (skip_locked and is_enc(cdp) and vault_locked()):
            yield from descend(cdp, e.path, skip_locked)


def signature(kind, dp, exp):
    return hmac.new(SECRET, f"{kind}\n{dp}\n{exp}".encode(), hashlib.sha256).hexdigest()


def signed_url(kind, dp):
    exp = int(time.time()) + SIGN_TTL
    return (f"{BASE}/api/fs/file/{kind}?path={quote(dp, safe='')}"
            f"&expires={exp}&sig={signature(kind, dp, exp)}")


def export_plan(root, max_bytes, policy):
    """Return (root drive path, files [(dp, full, rel, size)], parts [(pieces, oversized)]),
    each piece being (dp, full, rel, offset, length, is_split)."""
    fail_if(type(max_bytes) is not int or max_bytes <= 0, 400, "maxPartBytes must be a positive number")
    fail_if(policy not in ("split", "separate"), 400, "oversizedPolicy must be split or separate")
    rdp, rfull = resolve_dir(root)
    files = sorted((dp, full, os.path.relpath(full, rfull).replace(os.sep, "/"), os.path.getsize(full))
                   for dp, full, is_dir in descend(rdp, rfull) if not is_dir)
    parts, cur, used = [], [], 0
    for dp, full, rel, size in files:
        if size > max_bytes and policy == "separate":
            if cur:
                parts.append((cur, False))
                cur, used = [], 0
            parts.append(([(dp, full, rel, 0, size, False)], True))
        elif size > max_bytes:  # split: fill the current part first, then the next ones
            off = 0
            while off < size:
                if used >= max_bytes:
                    parts.append((cur, False))
                    cur, used = [], 0
                n = min(max_bytes - used, size - off)
                cur.append((dp, full, rel, off, n, True))
                used, off = used + n, off + n
        else:
            if cur and used + size > max_bytes:
                parts.append((cur, False))
                cur, used = [], 0
            cur.append((dp, full, rel, 0, size, False))
            used += size
    if cur:
        parts.append((cur, False))
    return rdp, files, parts


class Handler(BaseHTTPRequestHandler):
    server_version = "DriveStub/1"

    def send_json(self, status, obj):
        data = json.dumps(obj).encode()
        self.send_head(status, "application/json", len(data))
        self.wfile.write(data)

    def send_head(self, status, ctype, length, extra=()):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(length))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()

    def body_json(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n > 0 else b""
        if not raw.strip():
            return {}
        try:
            obj = json.loads(raw)
        except ValueError:
            obj = None
        fail_if(not isinstance(obj, dict), 400, "Invalid JSON")
        return obj

    def has_token(self, token):
        return bool(token) and token in TOKENS

    def dispatch(self, method):
        url = urlsplit(self.path)
        self.q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        route = url.path.rstrip("/") or "/"
        try:
            m = re.fullmatch(r"/api/upload/([0-9a-f]+)(/chunk|/complete)?", route)
            if m:
                self.uid, route = m.group(1), "/api/upload/<id>" + (m.group(2) or "")
            m = re.fullmatch(r"/api/fs/file/(stream|preview|download)", route)
            if m:
                self.kind, route = m.group(1), "/api/fs/file/<kind>"
            fn = ROUTES.get((method, route))
            auth = self.headers.get("Authorization", "")
            bearer = auth[7:].strip() if auth.startswith("Bearer ") else ""
            ok = self.has_token(bearer) or (fn is H.export_download
                                            and self.has_token(self.q.get("token")))
            fail_if(fn not in OPEN and not ok, 401, "Unauthorized")
            fail_if(not fn, 404, "Not found")
            body = self.body_json() if method == "POST" else {}
            result = fn(self, body)
            if result is not None:
                self.send_json(200, result)
        except ApiError as e:
            self.send_json(e.status, {"error": e.msg})
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception as e:  # keep the stub alive and still answer in JSON
            self.send_json(500, {"error": f"{type(e).__name__}: {e}"})

    def login(self, b):
        fail_if((b.get("username"), b.get("password")) != (ARGS.user, ARGS.password),
                401, "Invalid username or password")
        token = secrets.token_hex(32)
        TOKENS.add(token)
        return {"token": token}

    def status(self, b):
        sizes = [os.path.getsize(f) for _, f, d in descend("/", DATA, skip_locked=False) if not d]
        account = channel = None
        if TG["authorized"]:
            digits = re.sub(r"\D", "", TG["phone"] or "")
            account = {"username": "tg_" + (digits or "user"), "name": "Telegram user"}
            channel = {"title": "DrataZa Drive"}
        return {"username": ARGS.user,
                "telegram": {"hasCredentials": TG["apiId"] is not None, "authorized": TG["authorized"],
                             "account": account, "channel": channel},
                "vault": {"enabled": VAULT["enabled"], "unlocked": VAULT["unlocked"],
                          "encryptionMode": VAULT["mode"]},
                "stats": {"files": len(sizes), "bytes": sum(sizes)},
                "webdavUrl": f"{BASE}/webdav"}

    def fs_list(self, b):
        dp, full = resolve_dir(self.q.get("path", "/"))
        return {"entries": sort_entries(entry(join(dp, n), os.path.join(full, n))
                                        for n in os.listdir(full) if join(dp, n) != "/" + UPLOADS)}

    def fs_search(self, b):
        dp, full = resolve_dir(self.q.get("path", "/"))
        q = self.q.get("q", "").lower()
        return {"entries": sort_entries(entry(cdp, cfull) for cdp, cfull, _ in descend(dp, full)
                                        if q in cdp.rsplit("/", 1)[1].lower())}

    def fs_mkdir(self, b):
        dp, full = resolve(b.get("path"))
        fail_if(os.path.exists(full) and not os.path.isdir(full), 409, "A file with that name exists")
        os.makedirs(full, exist_ok=True)
        return {"ok": True}

    def fs_move(self, b):
        (sdp, sfull), (tdp, tfull) = resolve(b.get("from")), resolve(b.get("to"))
        fail_if(sdp == "/", 400, "Cannot move the root folder")
        fail_if(not os.path.lexists(sfull), 404, "Not found")
        if os.path.isdir(tfull):  # move into that folder, keeping the name
            tdp, tfull = resolve(join(tdp, sdp.rsplit("/", 1)[1]))
        if tdp == sdp:
            return {"ok": True}
        fail_if(os.path.isdir(sfull) and tdp.startswith(sdp + "/"),
                400, "Cannot move a folder into itself")
        replaceable = b.get("overwrite") is True and os.path.isfile(tfull) and os.path.isfile(sfull)
        fail_if(os.path.lexists(tfull) and not replaceable, 409, "Target already exists")
        os.makedirs(os.path.dirname(tfull), exist_ok=True)
        (shutil.move if os.path.isdir(sfull) else os.replace)(sfull, tfull)
        return {"ok": True}

    def fs_delete(self, b):
        dp, full = resolve(self.q.get("path"))
        fail_if(dp == "/", 400, "Cannot delete the root folder")
        fail_if(not os.path.lexists(full), 404, "Not found")
        (shutil.rmtree if os.path.isdir(full) and not os.path.islink(full) else os.remove)(full)
        return {"ok": True}

    def fs_exists(self, b):
        dp, full = resolve(b.get("dir"))
        fail_if(not isinstance(b.get("files"), list), 400, "files must be a list")
        results = []
        for f in b["files"]:
            name = f.get("name") if isinstance(f, dict) else None
            fail_if(not isinstance(name, str) or not name, 400, "Each file needs a name")
            _, cfull = resolve(join(dp, name))
            same = os.path.isfile(cfull) and os.path.getsize(cfull) == f.get("size")
            results.append({"name": name, "exists": same})
        return {"results": results}

    def fs_sign(self, b):
        dp, full = resolve(b.get("path"))
        fail_if(not os.path.isfile(full), 404, "Not found")
        return {"path": dp, "streamUrl": signed_url("stream", dp),
                "previewUrl": signed_url("preview", dp), "downloadUrl": signed_url("download", dp)}

    def serve_signed(self, b):
        dp, exp, sig = self.q.get("path", ""), self.q.get("expires", ""), self.q.get("sig", "")
        good = exp.isdigit() and int(exp) >= time.time()
        fail_if(not good or not hmac.compare_digest(signature(self.kind, dp, exp), sig),
                403, "Invalid or expired signature")
        dp, full = resolve(dp)
        fail_if(not os.path.isfile(full), 404, "Not found")
        size = os.path.getsize(full)
        start, end, status = 0, size - 1, 200
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if m and (m.group(1) or m.group(2)):  # an unsatisfiable range just gets the whole file
            a, z = m.group(1), m.group(2)
            if a:
                s, e = int(a), min(int(z or size - 1), size - 1)
            else:
                s, e = max(0, size - int(z)), size - 1
            if s <= e:
                start, end, status = s, e, 206
        extra = [("Accept-Ranges", "bytes")]
        if status == 206:
            extra.append(("Content-Range", f"bytes {start}-{end}/{size}"))
        if self.kind == "download":
            name = quote(os.path.basename(full))
            extra.append(("Content-Disposition", f"attachment; filename*=UTF-8''{name}"))
        length = end - start + 1
        self.send_head(status, mime_of(full), length, extra)
        with open(full, "rb") as f:
            f.seek(start)
            while length > 0 and (chunk := f.read(min(length, 1 << 20))):
                self.wfile.write(chunk)
                length -= len(chunk)

    def upload_init(self, b):
        dp, full = resolve(b.get("path"))
        size, mtime = b.get("size"), b.get("mtime", int(time.time() * 1000))
        fail_if(os.path.isdir(full), 409, "A folder exists at that path")
        fail_if(type(size) is not int or size < 0 or type(mtime) not in (int, float), 400,
                "size and mtime must be numbers")
        uid = secrets.token_hex(16)
        tmp = os.path.join(DATA, UPLOADS, uid)
        os.makedirs(os.path.dirname(tmp), exist_ok=True)
        open(tmp, "wb").close()
        UPLOAD_STATE[uid] = {"path": dp, "size": size, "mtime": mtime, "tmp": tmp}
        return {"uploadId": uid}

    def upload_get(self):
        fail_if(self.uid not in UPLOAD_STATE, 404, "Unknown upload")
        return UPLOAD_STATE[self.uid]

    def upload_chunk(self, b):
        up, offset = self.upload_get(), self.q.get("offset", "")
        n = int(self.headers.get("Content-Length") or 0)
        fail_if(not offset.isdigit(), 400, "offset must be a number")
        fail_if(int(offset) + n > up["size"], 400, "Chunk goes past the declared size")
        with open(up["tmp"], "r+b") as f:
            f.seek(int(offset))
            while n > 0:
                data = self.rfile.read(min(n, 1 << 20))
                fail_if(not data, 400, "Body shorter than Content-Length")
                f.write(data)
                n -= len(data)
        return {"ok": True, "received": os.path.getsize(up["tmp"])}

    def upload_complete(self, b):
        up = self.upload_get()
        dp, full = resolve(up["path"])
        fail_if(os.path.getsize(up["tmp"]) != up["size"], 400, "Size differs from the declared size")
        fail_if(os.path.isdir(full), 409, "A folder exists at that path")
        os.makedirs(os.path.dirname(full), exist_ok=True)
        os.replace(up["tmp"], full)
        os.utime(full, (up["mtime"] / 1000, up["mtime"] / 1000))
        UPLOAD_STATE.pop(self.uid, None)
        return {"ok": True, "path": dp}

    def upload_cancel(self, b):
        up = self.upload_get()
        UPLOAD_STATE.pop(self.uid, None)
        if os.path.exists(up["tmp"]):
            os.remove(up["tmp"])
        return {"ok": True}

    def export_plan_call(self, b):
        rdp, files, parts = export_plan(b.get("rootPath", "/"), b.get("maxPartBytes"),
                                        b.get("oversizedPolicy"))
        return {"rootPath": rdp, "maxPartBytes": b["maxPartBytes"],
                "oversizedPolicy": b["oversizedPolicy"], "totalFiles": len(files),
                "totalBytes": sum(f[3] for f in files), "partCount": len(parts),
                "parts": [{"partNumber": i + 1, "fileCount": len(pieces),
                           "totalBytes": sum(p[4] for p in pieces), "oversized": over}
                          for i, (pieces, over) in enumerate(parts)]}

    def export_download(self, b):
        q = self.q
        numeric = all(re.fullmatch(r"-?\d+", q.get(k, "")) for k in ("maxPartBytes", "partNumber"))
        fail_if(not numeric, 400, "maxPartBytes and partNumber must be numbers")
        _, _, parts = export_plan(q.get("rootPath", "/"), int(q["maxPartBytes"]),
                                  q.get("oversizedPolicy", ""))
        num = int(q["partNumber"])
        fail_if(not 1 <= num <= len(parts), 404, "No such part")
        buf = io.BytesIO()
        with zipfile.ZipFile(buf, "w", zipfile.ZIP_STORED, strict_timestamps=False) as zf:
            for dp, full, rel, off, n, split in parts[num - 1][0]:
                if not split:
                    zf.write(full, rel)
                    continue
                with open(full, "rb") as f:
                    f.seek(off)
                    zf.writestr(f"{rel}.part{num}", f.read(n))
        data = buf.getvalue()
        self.send_head(200, "application/zip", len(data),
                       [("Content-Disposition", f'attachment; filename="export-part{num}.zip"')])
        self.wfile.write(data)

    def vault_setup(self, b):
        pw, mode = b.get("password"), b.get("mode", "vault")
        fail_if(VAULT["enabled"], 409, "Vault is already set up")
        fail_if(not isinstance(pw, str) or not pw, 400, "Password is required")
        fail_if(mode not in ("vault", "all"), 400, "mode must be vault or all")
        salt = secrets.token_bytes(16)
        digest = hashlib.pbkdf2_hmac("sha256", pw.encode(), salt, 200_000)
        VAULT.update(enabled=True, unlocked=True, mode=mode, salt=salt, hash=digest)
        return {"ok": True}

    def vault_unlock(self, b):
        fail_if(not VAULT["enabled"], 409, "Vault is not set up")
        pw = b.get("password")
        digest = hashlib.pbkdf2_hmac("sha256", str(pw).encode(), VAULT["salt"], 200_000)
        fail_if(not isinstance(pw, str) or not hmac.compare_digest(digest, VAULT["hash"]),
                403, "Wrong passphrase")
        VAULT["unlocked"] = True
        return {"ok": True}

    def vault_lock(self, b):
        fail_if(not VAULT["enabled"], 409, "Vault is not set up")
        VAULT["unlocked"] = False
        return {"ok": True}

    def vault_mode(self, b):
        fail_if(b.get("mode") not in ("vault", "all"), 400, "mode must be vault or all")
        fail_if(not VAULT["enabled"], 409, "Vault is not set up")
        VAULT["mode"] = b["mode"]
        return {"ok": True}

    def tg_credentials(self, b):
        api_id, api_hash = str(b.get("apiId", "")).strip(), b.get("apiHash")
        fail_if(not api_id.isdigit() or not isinstance(api_hash, str) or not api_hash.strip(),
                400, "apiId must be digits and apiHash must not be empty")
        TG.update(apiId=api_id, apiHash=api_hash.strip())
        return {"ok": True}

    def tg_phone_start(self, b):
        phone = b.get("phone")
        fail_if(TG["apiId"] is None, 409, "Telegram API credentials are not set")
        fail_if(not isinstance(phone, str) or not phone.strip(), 400, "Phone number is required")
        code = f"{secrets.randbelow(100000):05d}"
        TG.update(phone=phone.strip(), code=code, codeOk=False)
        print(f"Telegram code for {phone.strip()}: {code}", flush=True)
        return {"ok": True}

    def tg_phone_verify(self, b):
        fail_if(not TG["code"], 409, "No code has been sent")
        fail_if(str(b.get("code", "")).strip() != TG["code"], 400, "Invalid code")
        TG["code"] = None
        if ARGS.tg_2fa:
            TG["codeOk"] = True
            return {"needPassword": True}
        TG["authorized"] = True
        return {"needPassword": False}

    def tg_password(self, b):
        fail_if(not TG["codeOk"], 409, "Verify the code first")
        fail_if(b.get("password") != ARGS.tg_2fa, 400, "Wrong password")
        TG.update(codeOk=False, authorized=True)
        return {"ok": True}


for _m in ("GET", "POST", "PUT", "DELETE"):
    setattr(Handler, "do_" + _m, lambda self, m=_m: self.dispatch(m))

H = Handler
ROUTES = {
    ("POST", "/api/auth/login"): H.login, ("GET", "/api/status"): H.status,
    ("GET", "/api/fs/list"): H.fs_list, ("GET", "/api/fs/search"): H.fs_search,
    ("POST", "/api/fs/mkdir"): H.fs_mkdir, ("POST", "/api/fs/move"): H.fs_move,
    ("DELETE", "/api/fs/item"): H.fs_delete, ("POST", "/api/fs/exists"): H.fs_exists,
    ("POST", "/api/fs/sign"): H.fs_sign, ("GET", "/api/fs/file/<kind>"): H.serve_signed,
    ("POST", "/api/upload/init"): H.upload_init, ("PUT", "/api/upload/<id>/chunk"): H.upload_chunk,
    ("POST", "/api/upload/<id>/complete"): H.upload_complete,
    ("DELETE", "/api/upload/<id>"): H.upload_cancel,
    ("POST", "/api/export/plan"): H.export_plan_call, ("GET", "/api/export/download"): H.export_download,
    ("POST", "/api/vault/setup"): H.vault_setup, ("POST", "/api/vault/unlock"): H.vault_unlock,
    ("POST", "/api/vault/lock"): H.vault_lock, ("POST", "/api/vault/mode"): H.vault_mode,
    ("POST", "/api/tg/credentials"): H.tg_credentials, ("POST", "/api/tg/phone-start"): H.tg_phone_start,
    ("POST", "/api/tg/phone-verify"): H.tg_phone_verify, ("POST", "/api/tg/password"): H.tg_password,
}
OPEN = {H.login, H.serve_signed}  # need no bearer token (signed URLs carry their own signature)


def main():
    global ARGS, DATA, BASE
    ap = argparse.ArgumentParser(description="Stand-in for the DrataZa drive server (not the real one).")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--user", default="admin")
    ap.add_argument("--password", default="admin")
    ap.add_argument("--data", default="./drive-data")
    ap.add_argument("--tg-2fa", default="secret", help='fake Telegram 2FA password; "" for none')
    ARGS = ap.parse_args()
    DATA = os.path.realpath(ARGS.data)
    os.makedirs(DATA, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    BASE = f"http://127.0.0.1:{server.server_address[1]}"
    print(f"Drive stand-in on {BASE}, data in {DATA}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
