/*
 * Changes the vault mode, then sends a notice and calls loadStatus with the shared state.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun setVaultModeRun(
    scope: CoroutineScope,
    onNotify: (String) -> Unit,
    api: ApiClient,
    nextMode: String,
    statusState: MutableState<ServerStatus?>
) {
    try {
        setVaultModeCall(api, nextMode)
        onNotify("Switched encryption scope to $nextMode")
        loadStatus(scope, onNotify, api, statusState)
    } catch (e: Exception) {
        onNotify(e.message ?: "Error")
    }
}
