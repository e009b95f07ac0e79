/*
 * Fetches signed URLs for the entry's path on the IO dispatcher and stores the entry with them as
 * viewerData. A failure leaves viewerData untouched and reports the message, or "Error", through
 * onNotify.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openViewerWork(
    entry: DriveEntry,
    onNotify: (String) -> Unit,
    api: ApiClient,
    viewerData: MutableState<Pair<DriveEntry, SignedUrls>?>,
) {
    try {
        val urls = withContext(Dispatchers.IO) { api.signUrls(entry.path) }
        writeViewerData(viewerData, entry to urls)
    } catch (e: Exception) {
        onNotify(e.message ?: "Error")
    }
}
