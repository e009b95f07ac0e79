/*
 * Starts a coroutine that downloads one part of a backup export and reports progress and outcome
 * to the UI. It picks a file name from the plan's part count and asks the API client for the
 * download URL using the plan's settings. The transfer runs on the IO dispatcher while a shared
 * status string shows progress, and a callback receives the success or failure message.
 */
package com.drataza.drive

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class BackupDownloadLauncher(
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val context: Context,
    private val dlStatus: MutableState<String?>,
    private val plan: ExportPlan,
    private val part: ExportPart,
    private val onNotify: (String) -> Unit
) {
    operator fun invoke() {
        scope.launch {
            // A plan of zero or one parts gets the single full-backup name, while part 2 of 3
            // becomes DrataZa_Backup_Part_2_of_3.zip.
            val fileName = if (plan.partCount <= 1) {
                "DrataZa_Full_Backup.zip"
            } else {
                "DrataZa_Backup_Part_${part.partNumber}_of_${plan.partCount}.zip"
            }
            try {
                dlStatus.value = "Downloading $fileName..."
                val url = api.exportDownloadUrl(
                    plan.rootPath,
                    plan.maxPartBytes,
                    part.partNumber,
                    plan.oversizedPolicy
                )
                withContext(Dispatchers.IO) {
                    backupDownloadFile(context, api, url, fileName, dlStatus)
                }
                onNotify("Saved Downloads/DrataZa_Backups/$fileName")
            } catch (e: Exception) {
                onNotify("Backup download failed: ${e.message}")
            } finally {
                // The progress line is cleared whether the download succeeded or not
                dlStatus.value = null
            }
        }
    }
}
