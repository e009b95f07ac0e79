/*
 * A no-argument callback that builds a child path from the typed name and the current path, then
 * launches createFolderWork in the given scope. Both states are read at call time, not at
 * construction.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CreateFolderAction(
    private val scope: CoroutineScope,
    private val newFolderName: MutableState<String>,
    private val currentPath: MutableState<String>,
    private val onNotify: (String) -> Unit,
    private val api: ApiClient,
    private val showNewFolder: MutableState<Boolean>,
    private val onUnauthorized: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val entries: MutableState<List<DriveEntry>>,
) : () -> Unit {
    override fun invoke() {
        // Slashes and backslashes are removed before trimming, so "a/b " becomes "ab".
        val name = readNewFolderName(newFolderName)
            .replace("/", "")
            .replace("\\", "")
            .trim()
        // A name made only of separators or spaces ends up blank here, and no request is made.
        if (name.isBlank()) return
        val cur = readCurrentPath(currentPath)
        // Root is handled separately to avoid a double slash: "/" with "docs" gives "/docs", while
        // "/a" gives "/a/docs".
        val dest = if (cur == "/") "/$name" else "$cur/$name"
        // invoke returns at once, and createFolderWork handles both success and errors.
        scope.launch {
            createFolderWork(
                onNotify = onNotify,
                api = api,
                dest = dest,
                newFolderName = newFolderName,
                showNewFolder = showNewFolder,
                currentPath = currentPath,
                scope = scope,
                onUnauthorized = onUnauthorized,
                loading = loading,
                searchQuery = searchQuery,
                entries = entries,
            )
        }
    }
}
