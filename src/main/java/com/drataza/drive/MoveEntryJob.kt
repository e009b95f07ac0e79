/*
 * Moves an entry on the server using the IO dispatcher, then clears the pending move entry and
 * reloads the listing at the current path. A failure only produces a notification.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MoveEntryJob(
    val onNotify: (String) -> Unit,
    val api: ApiClient,
    val entry: DriveEntry,
    val moveDestPath: MutableState<String>,
    val moveEntry: MutableState<DriveEntry?>,
    val currentPath: MutableState<String>,
    val scope: CoroutineScope,
    val onUnauthorized: () -> Unit,
    val loading: MutableState<Boolean>,
    val searchQuery: MutableState<String>,
    val entries: MutableState<List<DriveEntry>>
)

suspend fun MoveEntryJob.run() {
            try {
                // moveDestPath is read here, inside the IO block, not when the job was built.
                withContext(Dispatchers.IO) { MoveEntryRequest(api, entry, moveDestPath).run() }
                // This runs only after a successful move, so on failure moveEntry stays set for
                // another try.
                moveEntry.value = null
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
                onNotify(e.message ?: "Move failed")
            }
}
