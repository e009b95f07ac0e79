/*
 * A callback that clears the active action entry, then sets the move destination to the entry's
 * own path and records the entry as the one being moved.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

internal class MoveAction(
    private val entry: DriveEntry,
    private val activeActionEntry: MutableState<DriveEntry?>,
    private val moveDestPath: MutableState<String>,
    private val moveEntry: MutableState<DriveEntry?>,
) : () -> Unit {
    override fun invoke() {
        writeActiveActionEntry(activeActionEntry, null)
        writeMoveDestPath(moveDestPath, entry.path)
        writeMoveEntry(moveEntry, entry)
    }
}
