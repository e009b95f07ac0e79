/*
 * Stores the typed destination path that a later move request reads.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

class SetMoveDestPathAction(val moveDestPath: MutableState<String>)

operator fun SetMoveDestPathAction.invoke(value: String) {
        moveDestPath.value = value
}
