/*
 * Calls the API to move an entry's path to the current destination path value.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

class MoveEntryRequest(
    val api: ApiClient,
    val entry: DriveEntry,
    val moveDestPath: MutableState<String>
)

fun MoveEntryRequest.run() {
        api.move(entry.path, moveDestPath.value)
}
