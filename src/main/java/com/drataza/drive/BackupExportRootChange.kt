/*
 * Forwards each String it receives to setBackupExportRoot, together with the bound exportRoot
 * state.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

internal class BackupExportRootChange(private val exportRoot: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        setBackupExportRoot(exportRoot, value)
    }
}
