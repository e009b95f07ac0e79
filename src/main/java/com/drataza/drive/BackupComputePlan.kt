/*
 * Computes a backup export plan on the IO dispatcher and stores the result in plan; any Exception
 * is reported through onNotify instead of being thrown.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun backupComputePlan(onNotify: (String) -> Unit, splitOversized: MutableState<Boolean>, api: ApiClient, exportRoot: MutableState<String>, maxPartBytes: MutableLongState, plan: MutableState<ExportPlan?>) {
    try {
        // The split flag picks the policy string: true gives "split" and false gives "separate".
        val policy = if (getBackupSplitOversized(splitOversized)) "split" else "separate"
        val result = withContext(Dispatchers.IO) { backupExportPlan(api, policy, exportRoot, maxPartBytes) }
        setBackupPlan(plan, result)
    } catch (e: Exception) { onNotify(e.message ?: "Failed to compute backup plan") }
}
