/*
 * Launches a MoveEntryJob in the given scope from a UI callback, passing the shared state objects
 * so the job reads their latest values. Unlike the delete action, it clears no state before
 * launching.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MoveEntryAction(
    val scope: CoroutineScope,
    val onNotify: (String) -> Unit,
    val api: ApiClient,
    val entry: DriveEntry,
    val moveDestPath: MutableState<String>,
    val moveEntry: MutableState<DriveEntry?>,
    val currentPath: MutableState<String>,
    val onUnauthorized: () -> Unit,
    val loading: MutableState<Boolean>,
    val searchQuery: MutableState<String>,
    val entries: MutableState<List<DriveEntry>>
)

operator fun MoveEntryAction.invoke() {
        /**
         * This returns at once, while the move and its reload run in the coroutine.
         */
        scope.launch {
            MoveEntryJob(
                onNotify,
                api,
                entry,
                moveDestPath,
                moveEntry,
                currentPath,
                scope,
                onUnauthorized,
                loading,
                searchQuery,
                entries
            ).run()
        }
}
