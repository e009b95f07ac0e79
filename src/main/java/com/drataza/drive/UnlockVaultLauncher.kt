/*
 * Launches a coroutine that unlocks the vault with the entered passphrase on the IO dispatcher. It
 * then clears the passphrase, notifies the user and reloads server status.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class UnlockVaultLauncher(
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
                    api.unlockVault(vaultPass.value)
                }
                // Runs only after unlockVault returns without throwing, so a failed attempt keeps
                // the passphrase for editing.
                vaultPass.value = ""
                onNotify("Vault unlocked")
                loadStatus(scope, onNotify, api, status)
            } catch (e: Exception) {
                onNotify(e.message ?: "Wrong passphrase")
            }
        }
    }
}
