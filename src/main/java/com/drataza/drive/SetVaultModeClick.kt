/*
 * Builds a click handler that holds the nextMode given when it was built, so every launch in scope
 * sets that same mode.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun setVaultModeClick(
    scope: CoroutineScope,
    onNotify: (String) -> Unit,
    api: ApiClient,
    nextMode: String,
    statusState: MutableState<ServerStatus?>
): () -> Unit = {
    scope.launch { setVaultModeRun(scope, onNotify, api, nextMode, statusState) }
}
