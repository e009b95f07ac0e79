/*
 * Saves the two key strings, then sends a notice and calls loadStatus with the shared state.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun saveTgKeysRun(
    scope: CoroutineScope,
    onNotify: (String) -> Unit,
    api: ApiClient,
    tgApiIdState: MutableState<String>,
    tgApiHashState: MutableState<String>,
    statusState: MutableState<ServerStatus?>
) {
    try {
        saveTgKeysCall(api, tgApiIdState, tgApiHashState)
        onNotify("API keys verified!")
        loadStatus(scope, onNotify, api, statusState)
    } catch (e: Exception) {
        onNotify(e.message ?: "Invalid keys")
    }
}
