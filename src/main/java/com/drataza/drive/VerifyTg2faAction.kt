/*
 * Passes the current password state to verifyTg2fa, and any exception reaches the caller.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

suspend fun VerifyTg2faAction(
    api: ApiClient,
    tg2faState: MutableState<String>
) {
    api.verifyTg2fa(tg2faState.value)
}
