/*
 * Submits the entered login code and either asks for a second factor or finishes the connection.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun VerifyTgCodeAction(
    scope: CoroutineScope,
    onNotify: (String) -> Unit,
    api: ApiClient,
    tgCodeState: MutableState<String>,
    showTg2faState: MutableState<Boolean>,
    showTgCodeState: MutableState<Boolean>,
    statusState: MutableState<ServerStatus?>
) {
    scope.launch {
        try {
            // The code state is read when the IO work begins, and the call returns whether a
            // password is still required.
            val need2fa = withContext(Dispatchers.IO) { api.verifyTgCode(tgCodeState.value) }
            // If need2fa is true, the password prompt opens and the code prompt stays visible;
            // otherwise the code prompt closes, success is reported and the status is reloaded.
            if (need2fa) showTg2faState.value = true else { showTgCodeState.value = false; onNotify("Telegram connected!"); loadStatus(scope, onNotify, api, statusState) }
        } catch (e: Exception) {
            onNotify(e.message ?: "Error")
        }
    }
}
