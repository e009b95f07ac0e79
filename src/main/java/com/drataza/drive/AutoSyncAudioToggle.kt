/*
 * Wraps setAutoSyncAudio as a Boolean callback that is bound to one fAudio state holder.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

internal class AutoSyncAudioToggle(private val fAudio: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        setAutoSyncAudio(fAudio, enabled)
    }
}
