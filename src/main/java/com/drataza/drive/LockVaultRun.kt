/*
 * Locks the vault, then reports it and calls loadStatus; if the lock call throws, neither step
 * follows.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun lockVaultRun(
    scope: CoroutineScope,
    onNotify: (String) -> Unit,
    api: ApiClient,
    statusState: MutableState<ServerStatus?>
) {
    lockVaultCall(api)
    onNotify("Vault locked")
    loadStatus(scope, onNotify, api, statusState)
}
