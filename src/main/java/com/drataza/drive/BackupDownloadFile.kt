/*
 * Passes url and fileName to downloadUrlToDownloads with the DrataZa_Backups folder name and zip
 * MIME type, routing progress into dlStatus.
 */
package com.drataza.drive

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun backupDownloadFile(context: Context, api: ApiClient, url: String, fileName: String, dlStatus: MutableState<String?>) {
    downloadUrlToDownloads(context, api, url, fileName, "DrataZa_Backups", "application/zip", BackupDownloadProgress(fileName, dlStatus))
}
