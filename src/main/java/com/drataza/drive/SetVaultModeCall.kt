/*
 * Passes nextMode to setVaultMode on the IO dispatcher, suspending until it returns.
 */
package com.drataza.drive

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun setVaultModeCall(
    api: ApiClient,
    nextMode: String
) {
    withContext(Dispatchers.IO) { api.setVaultMode(nextMode) }
}
