/*
 * Clears the pending move entry, ending a move without calling the server.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

class ClearMoveEntryAction(val moveEntry: MutableState<DriveEntry?>)

operator fun ClearMoveEntryAction.invoke() {
        moveEntry.value = null
}
