/*
 * Creates the folder at dest on the IO dispatcher, then clears the typed name, hides the
 * new-folder flag and calls reload with the shared UI states. Any exception from these steps goes
 * to onNotify, or "Failed" when it has no message.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun createFolderWork(
    onNotify: (String) -> Unit,
    api: ApiClient,
    dest: String,
    newFolderName: MutableState<String>,
    showNewFolder: MutableState<Boolean>,
    currentPath: MutableState<String>,
    scope: CoroutineScope,
    onUnauthorized: () -> Unit,
    loading: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    entries: MutableState<List<DriveEntry>>,
) {
    try {
        withContext(Dispatchers.IO) { makeDirectory(api, dest) }
        // Runs only after makeDirectory returns, so a failed create keeps the typed name and leaves
        // the dialog flag as it was.
        writeNewFolderName(newFolderName, "")
        writeShowNewFolder(showNewFolder, false)
        reload(
            scope = scope,
            currentPath = currentPath,
            onUnauthorized = onUnauthorized,
            onNotify = onNotify,
            loading = loading,
            api = api,
            searchQuery = searchQuery,
            entries = entries,
            path = readCurrentPath(currentPath)
        )
    } catch (e: Exception) { onNotify(e.message ?: "Failed") }
}
