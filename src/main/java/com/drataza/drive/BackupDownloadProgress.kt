/*
 * Reports download progress by writing a status line with the file name and the formatted
 * downloaded byte count; only downloaded is shown.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

internal class BackupDownloadProgress(private val fileName: String, private val dlStatus: MutableState<String?>) : (Long, Long) -> Unit {
    override fun invoke(downloaded: Long, total: Long) {
        setBackupDlStatus(dlStatus, "Downloading $fileName (${formatBytes(downloaded)})...")
    }
}
