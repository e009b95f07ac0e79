/*
 * Click handler for a drive entry. A directory reloads the listing at its path, and a file has its
 * URLs signed and passed to viewerData through OpenEntryAction.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EntryClickAction(
    private val entry: DriveEntry,
    private val scope: CoroutineScope,
    private val searchQuery: MutableState<String>,
    private val currentPath: MutableState<String>,
    private val onUnauthorized: () -> Unit,
    private val onNotify: (String) -> Unit,
    private val loading: MutableState<Boolean>,
    private val api: ApiClient,
    private val entries: MutableState<List<DriveEntry>>,
    private val viewerData: MutableState<Pair<DriveEntry, SignedUrls>?>
) : () -> Unit {
    override fun invoke() {
        if (entry.isDir) {
            // The query is cleared before reload receives searchQuery, so that call
            // sees an empty value.
            searchQuery.value = ""
            reload(scope, currentPath, onUnauthorized, onNotify, loading, api, searchQuery, entries, entry.path)
        } else {
            // Opening a file runs in its own coroutine, so invoke returns at once.
            scope.launch { OpenEntryAction(entry, onNotify, api, viewerData).invoke() }
        }
    }
}
