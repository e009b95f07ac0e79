/*
 * Deletes one drive entry on the server on the IO dispatcher, then notifies success and reloads
 * the explorer listing. Any exception during the delete or reload becomes a single notification
 * instead.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteEntryJob(
    val onNotify: (String) -> Unit,
    val entry: DriveEntry,
    val api: ApiClient,
    val currentPath: MutableState<String>,
    val scope: CoroutineScope,
    val onUnauthorized: () -> Unit,
    val loading: MutableState<Boolean>,
    val searchQuery: MutableState<String>,
    val entries: MutableState<List<DriveEntry>>
)

suspend fun DeleteEntryJob.run() {
            try {
                withContext(Dispatchers.IO) { deleteEntryWork(api, entry) }
                onNotify("Deleted ${entry.name}")
                // The reload uses currentPath.value read after the delete returns, so it refreshes
                // whatever folder is current at that moment.
                reload(
                    scope,
                    currentPath,
                    onUnauthorized,
                    onNotify,
                    loading,
                    api,
                    searchQuery,
                    entries,
                    currentPath.value
                )
            } catch (e: Exception) {
                onNotify(e.message ?: "Delete failed")
            }
}
