/*
 * A no-argument callback that clears the active action entry, then launches openViewerWork for its
 * fixed entry in the given scope.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenViewerAction(
    private val scope: CoroutineScope,
    private val activeActionEntry: MutableState<DriveEntry?>,
    private val entry: DriveEntry,
    private val onNotify: (String) -> Unit,
    private val api: ApiClient,
    private val viewerData: MutableState<Pair<DriveEntry, SignedUrls>?>,
) : () -> Unit {
    override fun invoke() {
        // This is cleared before the launch, so it is already null while the URL request runs and
        // stays null if the request fails.
        writeActiveActionEntry(activeActionEntry, null)
        scope.launch {
            openViewerWork(
                entry = entry,
                onNotify = onNotify,
                api = api,
                viewerData = viewerData,
            )
        }
    }
}
