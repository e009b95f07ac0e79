/*
 * Asks api for an export plan, reading the root and the part-size limit through their getters and
 * passing policy through unchanged.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal suspend fun backupExportPlan(api: ApiClient, policy: String, exportRoot: MutableState<String>, maxPartBytes: MutableLongState): ExportPlan = api.exportPlan(getBackupExportRoot(exportRoot), getBackupMaxPartBytes(maxPartBytes), policy)
