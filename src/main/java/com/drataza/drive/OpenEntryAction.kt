/*
 * Signs URLs for an entry on the IO dispatcher, then publishes the entry paired with its
 * SignedUrls into viewerData.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OpenEntryAction(
    private val entry: DriveEntry,
    private val onNotify: (String) -> Unit,
    private val api: ApiClient,
    private val viewerData: MutableState<Pair<DriveEntry, SignedUrls>?>
) {
    suspend operator fun invoke() {
        try {
            val signed = withContext(Dispatchers.IO) { SignUrlAction(api, entry).invoke() }
            viewerData.value = Pair(entry, signed)
        } catch (e: Exception) {
            // On failure viewerData keeps its previous value, and the error text or a fallback is
            // shown.
            onNotify(e.message ?: "Failed to open")
        }
    }
}
