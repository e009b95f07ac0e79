/*
 * Launches a coroutine that enables the vault with the entered passphrase on the IO dispatcher. It
 * then clears the passphrase state, notifies the user and reloads server status.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SetupVaultLauncher(
    private val scope: CoroutineScope,
    private val onNotify: (String) -> Unit,
    private val api: ApiClient,
    private val vaultPass: MutableState<String>,
    private val status: MutableState<ServerStatus?>
) {
    operator fun invoke() {
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    api.setupVault(vaultPass.value, "vault")
                }
                // Runs only after setupVault returns without throwing, so a failed attempt leaves
                // the typed passphrase in state.
                vaultPass.value = ""
                onNotify("Vault enabled & unlocked")
                loadStatus(scope, onNotify, api, status)
            } catch (e: Exception) {
                onNotify(e.message ?: "Error")
            }
        }
    }
}
