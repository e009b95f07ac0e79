/*
 * Starts a coroutine in the given scope that passes the entered Telegram API id and hash, the
 * notifier and the status state on to saveTgKeysRun.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun TgApiConnectAction(
    scope: CoroutineScope,
    onNotify: (String) -> Unit,
    api: ApiClient,
    tgApiIdState: MutableState<String>,
    tgApiHashState: MutableState<String>,
    statusState: MutableState<ServerStatus?>
) {
    // The function returns as soon as the coroutine is launched, without waiting for the save to
    // finish.
    scope.launch {
        saveTgKeysRun(
            onNotify = onNotify,
            api = api,
            tgApiIdState = tgApiIdState,
            tgApiHashState = tgApiHashState,
            scope = scope,
            statusState = statusState
        )
    }
}
