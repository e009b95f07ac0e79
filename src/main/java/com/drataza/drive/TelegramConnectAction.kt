/*
 * Sends the typed 2FA text to VerifyTg2faAction on the IO dispatcher. On success it hides the 2FA
 * prompt, shows a notice and calls loadStatus to refresh statusState.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TelegramConnectAction(
    private val onNotify: (String) -> Unit,
    private val api: ApiClient,
    private val tg2faState: MutableState<String>,
    private val showTg2faState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val statusState: MutableState<ServerStatus?>
) {
    suspend operator fun invoke() {
        try {
            withContext(Dispatchers.IO) {
                VerifyTg2faAction(api, tg2faState)
            }
            showTg2faState.value = false
            onNotify("Telegram connected!")
            loadStatus(scope, onNotify, api, statusState)
        } catch (e: Exception) {
            // An exception from the connect call or from any later step becomes a notice, and one
            // with no message shows the fallback text.
            onNotify(e.message ?: "Error")
        }
    }
}
