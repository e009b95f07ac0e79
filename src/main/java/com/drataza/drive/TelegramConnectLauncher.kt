/*
 * Wraps TelegramConnectAction as a plain no-argument callback, so a click handler can start the
 * suspending connect flow.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TelegramConnectLauncher(
    private val scope: CoroutineScope,
    private val onNotify: (String) -> Unit,
    private val api: ApiClient,
    private val tg2faState: MutableState<String>,
    private val showTg2faState: MutableState<Boolean>,
    private val statusState: MutableState<ServerStatus?>
) : () -> Unit {
    override fun invoke() {
        // Each call builds a fresh action and launches it in scope, so repeated calls run
        // independent coroutines.
        scope.launch { TelegramConnectAction(onNotify, api, tg2faState, showTg2faState, scope, statusState).invoke() }
    }
}
