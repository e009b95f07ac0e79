/*
 * Starts a delete from the UI by clearing activeActionEntry, then launching a DeleteEntryJob in
 * the given scope, so the caller returns immediately.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteEntryAction(
    val scope: CoroutineScope,
    val activeActionEntry: MutableState<DriveEntry?>,
    val onNotify: (String) -> Unit,
    val entry: DriveEntry,
    val api: ApiClient,
    val currentPath: MutableState<String>,
    val onUnauthorized: () -> Unit,
    val loading: MutableState<Boolean>,
    val searchQuery: MutableState<String>,
    val entries: MutableState<List<DriveEntry>>
)

operator fun DeleteEntryAction.invoke() {
            /**
             * This is cleared before launching, so the action state is reset even when the delete
             * later fails.
             */
            activeActionEntry.value = null
            scope.launch {
                DeleteEntryJob(
                    onNotify,
                    entry,
                    api,
                    currentPath,
                    scope,
                    onUnauthorized,
                    loading,
                    searchQuery,
                    entries
                ).run()
            }
}
