/*
 * Click handler that saves one drive entry by launching a coroutine in the given scope. It sets a
 * status text, gets signed URLs for the entry's path on the IO dispatcher, and then passes them to
 * DownloadSignedFileAction, which also receives uploadProgress. The result or error message goes to
 * onNotify.
 */
package com.drataza.drive

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SaveEntryOnClick(
    private val scope: CoroutineScope,
    private val entry: DriveEntry,
    private val onNotify: (String) -> Unit,
    private val uploadStatus: MutableState<String?>,
    private val api: ApiClient,
    private val context: Context,
    private val uploadProgress: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                uploadStatus.value = "Saving ${entry.name}..."
                val urls = withContext(Dispatchers.IO) { api.signUrls(entry.path) }
                withContext(Dispatchers.IO) { DownloadSignedFileAction(context, api, urls, entry, uploadProgress)() }
                onNotify("Saved to Downloads/DrataZa/${entry.name}")
            } catch (e: Exception) {
                onNotify("Save failed: ${e.message}")
            } finally {
                // Runs after both success and failure, so the status never stays set once the save
                // ends.
                uploadStatus.value = null
            }
        }
    }
}
