/*
 * Uploads each picked content URI into the current folder one by one, reading its name, size and
 * MIME type, then streaming it in chunks with progress; afterwards it clears the status and
 * reloads the listing once.
 */
package com.drataza.drive

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Carica nella cartella corrente ogni URI scelto, poi ricarica.
suspend fun uploadPickedFiles(
    uris: List<Uri>,
    onNotify: (String) -> Unit,
    context: Context,
    currentPath: MutableState<String>,
    uploadStatus: MutableState<String?>,
    uploadProgress: MutableState<Float>,
    api: ApiClient,
    scope: CoroutineScope,
    onUnauthorized: () -> Unit,
    loading: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    entries: MutableState<List<DriveEntry>>,
) {
    // A failing file is reported and skipped, and the remaining URIs still upload.
    for (uri in uris) {
        try {
            val (name, size, mime) = withContext(Dispatchers.IO) { queryFileMeta(context, uri) }
            val target = if (currentPath.value == "/") "/$name" else "${currentPath.value}/$name"
            uploadStatus.value = "Uploading $name (${formatBytes(size)})..."
            uploadProgress.value = 0f
            withContext(Dispatchers.IO) {
                // A null stream throws so the catch reports it, and use closes the stream
                // afterwards; the progress callback skips total 0 to avoid dividing by zero, so
                // 512 of 2048 bytes gives 0.25.
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    api.uploadChunked(target, size, System.currentTimeMillis(), mime, stream) { sent, total ->
                        if (total > 0) uploadProgress.value = sent.toFloat() / total
                    }
                } ?: throw IllegalStateException("Cannot read selected file")
            }
            onNotify("Uploaded $name")
        } catch (err: Exception) {
            onNotify("Upload failed: ${err.message}")
        }
    }
    uploadStatus.value = null
    // Runs even if every upload failed, and lists whichever folder is current at this point.
    reload(scope, currentPath, onUnauthorized, onNotify, loading, api, searchQuery, entries, currentPath.value)
}
