/*
 * A string callback that stores each incoming value, unchanged, into the folder-name state through
 * writeNewFolderName.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

internal class NewFolderNameChange(
    private val newFolderName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        writeNewFolderName(newFolderName, value)
    }
}
