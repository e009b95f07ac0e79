/*
 * Copies one drive entry to the public Download folder, showing a status line while it runs and
 * reporting success or the exception message through onNotify.
 */
package com.drataza.drive

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Copia l'elemento nella cartella Download pubblica (sotto `DrataZa/`).
suspend fun saveEntryToDownloads(
    entry: DriveEntry,
    onNotify: (String) -> Unit,
    uploadStatus: MutableState<String?>,
    context: Context,
    api: ApiClient,
    signed: SignedUrls,
    uploadProgress: MutableState<Float>,
) {
    try {
        uploadStatus.value = "Saving ${entry.name}..."
        // The write runs on Dispatchers.IO so the caller's thread is not blocked.
        withContext(Dispatchers.IO) { DownloadEntryJob(context, api, signed, entry, uploadProgress).run() }
        onNotify("Saved to Downloads/DrataZa/${entry.name}")
    } catch (err: Exception) {
        onNotify("Save failed: ${err.message}")
    } finally {
        // Cleared in finally so the status line disappears whether the save succeeded or threw.
        uploadStatus.value = null
    }
}
