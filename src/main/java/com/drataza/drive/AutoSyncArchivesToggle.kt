/*
 * Wraps setAutoSyncArchives as a Boolean callback, so each call forwards the flag together with
 * fArchives.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

internal class AutoSyncArchivesToggle(private val fArchives: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        setAutoSyncArchives(fArchives, enabled)
    }
}
