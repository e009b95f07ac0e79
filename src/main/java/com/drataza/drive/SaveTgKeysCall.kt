/*
 * Reads both key states at call time and sends their strings through saveTgKeys on the IO
 * dispatcher.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveTgKeysCall(
    api: ApiClient,
    tgApiIdState: MutableState<String>,
    tgApiHashState: MutableState<String>
) {
    withContext(Dispatchers.IO) { api.saveTgKeys(tgApiIdState.value, tgApiHashState.value) }
}
