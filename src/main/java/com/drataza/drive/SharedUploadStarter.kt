/*
 * Acts as a no-argument action that uploads every shared URI, one after another, into the chosen
 * remote folder. It sets the uploading flag at once, then sends each file through
 * api.uploadChunked on the IO dispatcher. At the end it reports the count, clears the flag and
 * empties the shared list.
 */
package com.drataza.drive

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SharedUploadStarter(
    private val scope: CoroutineScope,
    private val uploading: MutableState<Boolean>,
    private val targetFolder: MutableState<String>,
    private val activity: MainActivity,
    private val sharedUris: MutableState<List<Uri>>,
    private val api: ApiClient
) : () -> Unit {

    override fun invoke() {
        uploading.value = true
        val targetDir = targetFolder.value
        // Example: "  docs/sub/ " becomes "/docs/sub", and an empty or "/" folder becomes "/".
        val cleanDir = "/" + targetDir.trim().trim('/')

        scope.launch {
            var count = 0
            for (uri in sharedUris.value) {
                try {
                    val (name, size, mime) = withContext(Dispatchers.IO) {
                        queryFileMeta(activity, uri)
                    }
                    // Avoids a double slash at root: a.txt becomes "/a.txt" there, and
                    // "/docs/a.txt" under /docs.
                    val finalPath = if (cleanDir == "/") "/$name" else "$cleanDir/$name"

                    withContext(Dispatchers.IO) {
                        // If openInputStream returns null, nothing is sent, yet no exception is
                        // thrown, so the file is still counted.
                        activity.contentResolver.openInputStream(uri)?.use { inputStream ->
                            api.uploadChunked(
                                targetPath = finalPath,
                                size = size,
                                mtime = System.currentTimeMillis(),
                                mime = mime,
                                input = inputStream
                            )
                        }
                    }
                    count++
                } catch (e: Exception) {
                    // A file that fails is skipped and not counted.
                }
            }

            notify(activity, "Uploaded $count file(s) to $cleanDir")
            uploading.value = false
            activity.sharedUrisState.value = emptyList()
        }
    }
}
