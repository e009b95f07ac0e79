/*
 * A no-argument callback that writes null into the active action entry state through
 * writeActiveActionEntry.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

internal class ClearActiveEntryAction(
    private val activeActionEntry: MutableState<DriveEntry?>,
) : () -> Unit {
    override fun invoke() {
        writeActiveActionEntry(activeActionEntry, null)
    }
}
