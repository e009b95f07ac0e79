/*
 * Builds a click handler; each invocation launches a new coroutine in scope running lockVaultRun,
 * so repeated clicks start separate runs.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun lockVaultClick(
    scope: CoroutineScope,
    onNotify: (String) -> Unit,
    api: ApiClient,
    statusState: MutableState<ServerStatus?>
): () -> Unit = {
    scope.launch { lockVaultRun(scope, onNotify, api, statusState) }
}
