/*
 * Forwards each Boolean it receives to setBackupSplitOversized, together with the bound
 * splitOversized state holder.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

internal class BackupSplitOversizedToggle(private val splitOversized: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        setBackupSplitOversized(splitOversized, enabled)
    }
}
