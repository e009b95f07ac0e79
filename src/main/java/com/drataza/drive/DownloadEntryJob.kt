/*
 * Downloads the entry's signed URL to a file named after the entry, with its mime type, and writes
 * sent/total into uploadProgress whenever total is positive.
 */
package com.drataza.drive

import android.content.Context
import androidx.compose.runtime.MutableState

class DownloadEntryJob(
    val context: Context,
    val api: ApiClient,
    val signed: SignedUrls,
    val entry: DriveEntry,
    val uploadProgress: MutableState<Float>
)

fun DownloadEntryJob.run() {
    // Download progress is reported through the shared progress state
    downloadUrlToDownloads(
        context,
        api,
        signed.downloadUrl,
        entry.name,
        "DrataZa",
        entry.mime,
    ) { sent, total -> if (total > 0) uploadProgress.value = sent.toFloat() / total }
}
