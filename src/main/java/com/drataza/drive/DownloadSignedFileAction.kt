/*
 * Downloads an entry from its signed download URL through downloadUrlToDownloads, passing the
 * entry's name and mime type and the DrataZa subDir.
 */
package com.drataza.drive

import android.content.Context
import androidx.compose.runtime.MutableState

internal class DownloadSignedFileAction(
    private val context: Context,
    private val api: ApiClient,
    private val signed: SignedUrls,
    private val entry: DriveEntry,
    private val uploadProgress: MutableState<Float>
) {
    suspend operator fun invoke() {
        downloadUrlToDownloads(
            context, api,
            url = signed.downloadUrl,
            displayName = entry.name,
            subDir = "DrataZa",
            mime = entry.mime,
            onProgress = DownloadProgressListener(uploadProgress)
        )
    }
}
