/*
 * Talks to a drive server over HTTP with OkHttp and org.json, turning its JSON replies into the
 * app's data classes. login stores the server URL, username and bearer token in AppPrefs, and
 * every later call reads them back through baseUrl and the Authorization header, so login (or an
 * equivalent prefs setup) has to come first. Requests go through execJson, which parses the reply
 * and turns any non-2xx status into an IllegalStateException. Uploads run as an init, chunk,
 * complete sequence with a cancel on failure, while downloads stream from a ready-made URL without
 * the auth header.
 */
package com.drataza.drive

import java.io.InputStream
import java.io.OutputStream
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(private val prefs: AppPrefs) {
    /**
     * Read and write timeouts are ten times the connect timeout because a single request can carry
     * an 8 MiB upload chunk or a long streamed download.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    private val binMedia = "application/octet-stream".toMediaType()

    /**
     * Trims whitespace and trailing slashes so that appended paths, which all start with "/",
     * never produce "//"; for example " host:8080// " becomes "host:8080". A blank URL throws
     * before any network access, so every authenticated call fails early until a server is
     * configured.
     */
    private fun baseUrl(): String {
        val u = prefs.serverUrl.trim().trimEnd('/')
        if (u.isBlank()) throw IllegalStateException("Server URL is not configured")
        return u
    }

    /**
     * Form-style encoding, so "a b/c" becomes "a+b%2Fc"; every path and query value placed in a
     * URL goes through this.
     */
    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")

    /**
     * Reads the whole body as a string and treats a missing body as "{}". A non-JSON body is
     * wrapped under "raw" instead of throwing, so a successful plain-text reply still returns an
     * object. On failure the server's "error" text is preferred over "HTTP <code>". The use block
     * closes the response on every path.
     */
    private fun execJson(req: Request): JSONObject {
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string() ?: "{}"
            val j = try { JSONObject(body) } catch (_: Exception) { JSONObject().put("raw", body) }
            if (!resp.isSuccessful) {
                throw IllegalStateException(j.optString("error", "HTTP ${resp.code}"))
            }
            return j
        }
    }

    /**
     * The token is read from prefs on each call, so a token saved by a later login takes effect
     * immediately.
     */
    private fun authGet(pathAndQuery: String): JSONObject {
        val req = Request.Builder()
            .url("${baseUrl()}$pathAndQuery")
            .header("Authorization", "Bearer ${prefs.authToken}")
            .get()
            .build()
        return execJson(req)
    }

    /**
     * With the default payload this sends "{}", which lock, complete and the QR start rely on.
     */
    private fun authPost(pathAndQuery: String, payload: JSONObject = JSONObject()): JSONObject {
        val req = Request.Builder()
            .url("${baseUrl()}$pathAndQuery")
            .header("Authorization", "Bearer ${prefs.authToken}")
            .post(payload.toString().toRequestBody(jsonMedia))
            .build()
        return execJson(req)
    }

    /**
     * Builds its URL from the argument rather than baseUrl, so it works before any server is
     * saved. Prefs are written only after getString("token") succeeds, so a rejected login or a
     * reply without a token leaves the earlier settings untouched.
     */
    fun login(serverUrl: String, username: String, password: String): String {
        val base = serverUrl.trim().trimEnd('/')
        val body = JSONObject()
            .put("username", username.trim())
            .put("password", password)
            .toString()
            .toRequestBody(jsonMedia)
        val j = execJson(
            Request.Builder()
                .url("$base/api/auth/login")
                .post(body)
                .build()
        )
        val token = j.getString("token")
        prefs.serverUrl = base
        prefs.username = username.trim()
        prefs.authToken = token
        return token
    }

    /**
     * The telegram, vault and stats objects are required and getJSONObject throws if any is
     * absent; account and channel are optional, and every field falls back to a default. The
     * WebDAV URL defaults to the configured base plus "/webdav".
     */
    fun getStatus(): ServerStatus {
        val j = authGet("/api/status")
        val tg = j.getJSONObject("telegram")
        val account = tg.optJSONObject("account")
        val ch = tg.optJSONObject("channel")
        val v = j.getJSONObject("vault")
        val st = j.getJSONObject("stats")
        return ServerStatus(
            username = j.optString("username", "admin"),
            tgHasKeys = tg.optBoolean("hasCredentials", false),
            tgAuthorized = tg.optBoolean("authorized", false),
            tgUsername = account?.optString("username", "") ?: "",
            tgName = account?.optString("name", "") ?: "",
            channelTitle = ch?.optString("title", "DrataZa Drive") ?: "DrataZa Drive",
            vaultEnabled = v.optBoolean("enabled", false),
            vaultUnlocked = v.optBoolean("unlocked", false),
            encryptionMode = v.optString("encryptionMode", "vault"),
            fileCount = st.optInt("files", 0),
            totalBytes = st.optLong("bytes", 0),
            webdavUrl = j.optString("webdavUrl", baseUrl() + "/webdav"),
        )
    }

    /**
     * path, name and type are required for each entry; size, mime, encrypted and mtime default
     * when the server omits them.
     */
    private fun parseEntries(arr: JSONArray): List<DriveEntry> =
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            DriveEntry(
                path = o.getString("path"),
                name = o.getString("name"),
                type = o.getString("type"),
                size = o.optLong("size", 0),
                mime = o.optString("mime", "application/octet-stream"),
                encrypted = o.optBoolean("encrypted", false),
                mtime = o.optLong("mtime", 0),
            )
        }

    fun list(dirPath: String): List<DriveEntry> {
        val j = authGet("/api/fs/list?path=${enc(dirPath)}")
        return parseEntries(j.getJSONArray("entries"))
    }

    /**
     * Searches from the root unless a directory is given; both values are URL-encoded.
     */
    fun search(query: String, dirPath: String = "/"): List<DriveEntry> {
        val j = authGet("/api/fs/search?q=${enc(query)}&path=${enc(dirPath)}")
        return parseEntries(j.getJSONArray("entries"))
    }

    fun mkdir(dirPath: String) {
        authPost("/api/fs/mkdir", JSONObject().put("path", dirPath))
    }

    /**
     * Always asks the server to overwrite an existing target.
     */
    fun move(from: String, to: String) {
        authPost("/api/fs/move", JSONObject().put("from", from).put("to", to).put("overwrite", true))
    }

    /**
     * Uses HTTP DELETE with the path in the query string instead of a JSON body; the reply is
     * parsed only so that errors surface.
     */
    fun delete(path: String) {
        val req = Request.Builder()
            .url("${baseUrl()}/api/fs/item?path=${enc(path)}")
            .header("Authorization", "Bearer ${prefs.authToken}")
            .delete()
            .build()
        execJson(req)
    }

    /**
     * Results are keyed by name, so a repeated name keeps the last answer, and a name the server
     * leaves out of "results" is missing from the map rather than false.
     */
    fun checkExists(dir: String, files: List<Pair<String, Long>>): Map<String, Boolean> {
        val arr = JSONArray()
        files.forEach { (n, s) -> arr.put(JSONObject().put("name", n).put("size", s)) }
        val j = authPost("/api/fs/exists", JSONObject().put("dir", dir).put("files", arr))
        val results = j.getJSONArray("results")
        val map = mutableMapOf<String, Boolean>()
        for (i in 0 until results.length()) {
            val o = results.getJSONObject(i)
            map[o.getString("name")] = o.optBoolean("exists", false)
        }
        return map
    }

    fun signUrls(path: String): SignedUrls {
        val j = authPost("/api/fs/sign", JSONObject().put("path", path))
        return SignedUrls(
            path = j.getString("path"),
            streamUrl = j.getString("streamUrl"),
            previewUrl = j.getString("previewUrl"),
            downloadUrl = j.getString("downloadUrl"),
        )
    }

    /**
     * Opens an upload session, PUTs the stream in chunks tagged with their byte offset, then
     * finalizes it. onProgress receives the bytes sent and the declared size after each chunk.
     */
    fun uploadChunked(
        targetPath: String,
        size: Long,
        mtime: Long,
        mime: String?,
        input: InputStream,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ) {
        val init = authPost(
            "/api/upload/init",
            JSONObject()
                .put("path", targetPath)
                .put("size", size)
                .put("mtime", mtime)
                .apply { if (!mime.isNullOrBlank()) put("mime", mime) }
        )
        val uploadId = init.getString("uploadId")
        // Counts the bytes the server has accepted; it is also the offset sent with the next
        // chunk.
        var offset = 0L
        try {
            if (size > 0L) {
                // The inner loop keeps reading until the buffer is full because InputStream.read
                // may return fewer bytes than asked. With a 20 MiB file the chunks are 8, 8 and 4
                // MiB at offsets 0, 8 MiB and 16 MiB.
                val buffer = ByteArray(8 * 1024 * 1024)
                while (offset < size) {
                    var read = 0
                    while (read < buffer.size) {
                        val n = input.read(buffer, read, buffer.size - read)
                        if (n <= 0) break
                        read += n
                    }
                    // Stops reading when the stream yields nothing more.
                    if (read <= 0) break
                    val req = Request.Builder()
                        .url("${baseUrl()}/api/upload/$uploadId/chunk?offset=$offset")
                        .header("Authorization", "Bearer ${prefs.authToken}")
                        .put(buffer.toRequestBody(binMedia, 0, read))
                        .build()
                    execJson(req)
                    offset += read
                    onProgress(offset, size)
                }
            }
            // Sent for zero-size uploads too, so an empty file is still finalized.
            authPost("/api/upload/$uploadId/complete", JSONObject())
        } catch (e: Exception) {
            // Best-effort DELETE of the session so the server can drop partial data; errors from
            // the cancel are ignored and the original exception is rethrown.
            try {
                val cancel = Request.Builder()
                    .url("${baseUrl()}/api/upload/$uploadId")
                    .header("Authorization", "Bearer ${prefs.authToken}")
                    .delete()
                    .build()
                client.newCall(cancel).execute().close()
            } catch (_: Exception) {
            }
            throw e
        }
    }

    /**
     * Sends no Authorization header, so it relies on whatever the URL itself carries, such as the
     * token parameter from exportDownloadUrl. total is OkHttp's contentLength, which is -1 when
     * the server gives no length. The caller owns the output stream, and it is not closed here.
     */
    fun downloadUrlToStream(url: String, output: OutputStream, onProgress: (Long, Long) -> Unit = { _, _ -> }) {
        val req = Request.Builder().url(url).get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("Download failed (HTTP ${resp.code})")
            val body = resp.body ?: throw IllegalStateException("Empty download response")
            val total = body.contentLength()
            val buffer = ByteArray(128 * 1024)
            var written = 0L
            body.byteStream().use { input ->
                while (true) {
                    val n = input.read(buffer)
                    if (n <= 0) break
                    output.write(buffer, 0, n)
                    written += n
                    onProgress(written, total)
                }
            }
        }
    }

    /**
     * The plan splits rootPath into parts of at most maxPartBytes; every top-level and per-part
     * field except oversized is required.
     */
    fun exportPlan(rootPath: String, maxPartBytes: Long, oversizedPolicy: String): ExportPlan {
        val j = authPost(
            "/api/export/plan",
            JSONObject()
                .put("rootPath", rootPath)
                .put("maxPartBytes", maxPartBytes)
                .put("oversizedPolicy", oversizedPolicy)
        )
        val arr = j.getJSONArray("parts")
        val parts = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            ExportPart(
                partNumber = o.getInt("partNumber"),
                fileCount = o.getInt("fileCount"),
                totalBytes = o.getLong("totalBytes"),
                oversized = o.optBoolean("oversized", false),
            )
        }
        return ExportPlan(
            rootPath = j.getString("rootPath"),
            maxPartBytes = j.getLong("maxPartBytes"),
            oversizedPolicy = j.getString("oversizedPolicy"),
            totalFiles = j.getInt("totalFiles"),
            totalBytes = j.getLong("totalBytes"),
            partCount = j.getInt("partCount"),
            parts = parts,
        )
    }

    /**
     * Puts the auth token into the query string because the URL is meant to be fetched without a
     * header, for example by downloadUrlToStream.
     */
    fun exportDownloadUrl(rootPath: String, maxPartBytes: Long, partNumber: Int, oversizedPolicy: String): String =
        "${baseUrl()}/api/export/download?rootPath=${enc(rootPath)}&maxPartBytes=$maxPartBytes" +
            "&partNumber=$partNumber&oversizedPolicy=${enc(oversizedPolicy)}&token=${enc(prefs.authToken)}"

    /**
     * The vault calls below return nothing and report failure only through execJson's exception.
     */
    fun setupVault(password: String, mode: String) {
        authPost("/api/vault/setup", JSONObject().put("password", password).put("mode", mode))
    }

    fun unlockVault(password: String) {
        authPost("/api/vault/unlock", JSONObject().put("password", password))
    }

    fun lockVault() {
        authPost("/api/vault/lock", JSONObject())
    }

    fun setVaultMode(mode: String) {
        authPost("/api/vault/mode", JSONObject().put("mode", mode))
    }

    /**
     * The Telegram key and phone inputs are trimmed, but the 2FA password below is sent exactly as
     * typed.
     */
    fun saveTgKeys(apiId: String, apiHash: String) {
        authPost("/api/tg/credentials", JSONObject().put("apiId", apiId.trim()).put("apiHash", apiHash.trim()))
    }

    fun sendTgCode(phone: String) {
        authPost("/api/tg/phone-start", JSONObject().put("phone", phone.trim()))
    }

    /** Returns true if Telegram 2FA (cloud password) is required next. */
    fun verifyTgCode(code: String): Boolean {
        // A missing needPassword field counts as no second step.
        val j = authPost("/api/tg/phone-verify", JSONObject().put("code", code.trim()))
        return j.optBoolean("needPassword", false)
    }

    fun verifyTg2fa(password: String) {
        authPost("/api/tg/password", JSONObject().put("password", password))
    }

    /**
     * The QR start and poll return the raw JSON, leaving its interpretation to the caller, which
     * presumably polls until authorization finishes.
     */
    fun startTgQr(): JSONObject = authPost("/api/tg/qr-start", JSONObject())

    fun pollTgQr(): JSONObject = authGet("/api/tg/qr-poll")
}
