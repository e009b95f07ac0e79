/*
 * Click handler that stores its entry in activeActionEntry, replacing whatever entry was there
 * before.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

private class SetActiveActionEntry(private val entry: DriveEntry, private val activeActionEntry: MutableState<DriveEntry?>) :
    () -> Unit {
    override fun invoke() {
        activeActionEntry.value = entry
    }
}
