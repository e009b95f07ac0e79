/*
 * A no-argument callback that sets the new-folder flag to false through writeShowNewFolder.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

internal class HideNewFolderAction(
    private val showNewFolder: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        writeShowNewFolder(showNewFolder, false)
    }
}
