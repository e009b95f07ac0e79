/*
 * Suspends while the vault-lock request runs on the IO dispatcher.
 */
package com.drataza.drive

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun lockVaultCall(api: ApiClient) {
    withContext(Dispatchers.IO) { api.lockVault() }
}
