/*
 * Asks the API to send a login code to the phone number held in state, then opens code entry and
 * notifies the user.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun SendTgCodeAction(
    scope: CoroutineScope,
    onNotify: (String) -> Unit,
    api: ApiClient,
    tgPhoneState: MutableState<String>,
    showTgCodeState: MutableState<Boolean>
) {
    scope.launch {
        try {
            // The network call runs on the IO dispatcher, and the code field is shown only if it
            // returns without throwing.
            withContext(Dispatchers.IO) { api.sendTgCode(tgPhoneState.value) }
            showTgCodeState.value = true
            onNotify("Code sent!")
        } catch (e: Exception) {
            // A failed send only produces a notification, falling back to a generic text when the
            // message is null.
            onNotify(e.message ?: "Error")
        }
    }
}
