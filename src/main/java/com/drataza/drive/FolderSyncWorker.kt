/*
 * Mirrors local folders chosen through the storage access framework to the remote drive in the
 * background. Each enabled rule's tree is scanned, files whose size or modification time differ
 * from the local ledger are grouped by destination folder, the server is asked once per folder
 * which already exist, and the rest are streamed up. Ledger entries make later runs skip finished
 * files; the counts become a stored summary and, after uploads, a notification.
 */
package com.drataza.drive

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.documentfile.provider.DocumentFile
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FolderSyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    /**
     * Always returns success, so failures appear only in the summary and are not retried by
     * WorkManager.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val prefs = AppPrefs(applicationContext)
        // Without a server address or token the run ends without updating the summary.
        if (prefs.serverUrl.isBlank() || prefs.authToken.isBlank()) return@withContext Result.success()

        val rules = prefs.syncRules.filter { it.enabled }
        if (rules.isEmpty()) { prefs.setLastSyncSummary("No active folder sync rules"); return@withContext Result.success() }

        val client = ApiClient(prefs)
        val db = SyncLedgerDb(applicationContext)
        val resolver = applicationContext.contentResolver
        var uploaded = 0; var unchanged = 0; var failed = 0

        for (rule in rules) {
            try {
                val tree = DocumentFile.fromTreeUri(applicationContext, Uri.parse(rule.treeUri)) ?: continue
                if (!tree.exists() || !tree.canRead()) continue

                // ── Scan ─────────────────────────────────────────────────────────────
                // (relativePath, DocumentFile)
                val changed = mutableListOf<Pair<String, DocumentFile>>()
                // Files are keyed by path relative to the tree root, such as "trip/a.jpg", so
                // same-named files in different subfolders stay distinct.
                fun scan(dir: DocumentFile, prefix: String) {
                    for (f in dir.listFiles()) {
                        val name = f.name ?: continue
                        val rel = if (prefix.isEmpty()) name else "$prefix/$name"
                        when {
                            f.isDirectory && rule.includeSubfolders -> scan(f, rel)
                            f.isFile && rule.matchesFileName(name) -> {
                                val size = f.length(); val mtime = f.lastModified()
                                // Any change in size or modification time, or no ledger entry at
                                // all, marks the file for upload.
                                if (!db.isSynced(rule.id, rel, size, mtime)) changed.add(rel to f)
                                else unchanged++
                            }
                        }
                    }
                }
                scan(tree, "")
                if (changed.isEmpty()) continue

                // ── Group by remote parent path → batch server round-trips ───────────
                val base = "/${rule.remoteFolder.trim().trim('/')}"
                // With remoteFolder " /Backup/ " the base is "/Backup"; "a.jpg" groups under
                // "/Backup" and "docs/b.pdf" under "/Backup/docs"; with a blank or "/" remote
                // folder the base is "/" and "docs/b.pdf" groups under "/docs".
                val groups = changed.groupBy { (rel, _) ->
                    val parent = rel.substringBeforeLast('/', "")
                    if (parent.isEmpty()) base else "${base.trimEnd('/')}/$parent"
                }

                for ((remoteFolder, files) in groups) {
                    // One existence check per unique remote folder
                    val exists = try {
                        // If the check throws, the empty map makes every file in the group upload.
                        client.checkExists(remoteFolder, files.map { (rel, f) ->
                            (f.name ?: rel.substringAfterLast('/')) to f.length()
                        })
                    } catch (_: Exception) { emptyMap() }

                    for ((rel, f) in files) {
                        if (isStopped) break
                        val name = f.name ?: rel.substringAfterLast('/')
                        val size = f.length(); val mtime = f.lastModified()

                        // Already on server — just record in ledger, skip upload
                        if (exists[name] == true) {
                            db.markSynced(rule.id, rel, size, mtime)
                            unchanged++
                            continue
                        }

                        // Upload via streaming InputStream; files that cannot be opened are skipped
                        try {
                            val remotePath = if (remoteFolder == "/") "/$name" else "$remoteFolder/$name"
                            // A null stream skips the file without counting it as failed or
                            // recording it.
                            val ins = resolver.openInputStream(f.uri) ?: continue
                            ins.use {
                                client.uploadChunked(remotePath, size, mtime, f.type, it)
                            }
                            // The ledger is written only after a successful upload, so a failed
                            // file is retried on the next run.
                            db.markSynced(rule.id, rel, size, mtime)
                            uploaded++
                        } catch (_: Exception) { failed++ }
                    }
                }
            } catch (_: Exception) { failed++ }
        }

        val summary = "Synced: $uploaded uploaded, $unchanged unchanged" +
                (if (failed > 0) ", $failed failed" else "")
        prefs.setLastSyncSummary(summary)
        if (uploaded > 0) postDoneNotification(summary)
        Result.success()
    }

    /**
     * Errors are swallowed so notification problems cannot affect the finished sync.
     */
    private fun postDoneNotification(msg: String) {
        try {
            val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                nm.createNotificationChannel(NotificationChannel("drataza_sync", "DrataZa Auto-Sync", NotificationManager.IMPORTANCE_LOW))
            nm.notify(1002, NotificationCompat.Builder(applicationContext, "drataza_sync")
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle("DrataZa Drive Sync")
                .setContentText(msg)
                .setAutoCancel(true)
                .build())
        } catch (_: Exception) {}
    }
}
