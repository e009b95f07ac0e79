/*
 * Turns a no-argument click into a coroutine on scope that runs backupComputePlan with the
 * captured states and callbacks.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BackupPlanClick(private val scope: CoroutineScope, private val onNotify: (String) -> Unit, private val splitOversized: MutableState<Boolean>, private val api: ApiClient, private val exportRoot: MutableState<String>, private val maxPartBytes: MutableLongState, private val plan: MutableState<ExportPlan?>) : () -> Unit {
    override fun invoke() {
        // invoke returns at once; plan is written later, only when the launched computation
        // completes without an exception.
        scope.launch {
            backupComputePlan(onNotify, splitOversized, api, exportRoot, maxPartBytes, plan)
        }
    }
}
