/*
 * Adapts a Boolean callback to setAutoSyncDocs, always passing the held fDocs state.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

internal class AutoSyncDocsToggle(private val fDocs: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        setAutoSyncDocs(fDocs, enabled)
    }
}
