/*
 * Turns each new String value into a setAutoSyncCustomExts call on the held customExts state.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

internal class AutoSyncCustomExtsChange(private val customExts: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        setAutoSyncCustomExts(customExts, value)
    }
}
