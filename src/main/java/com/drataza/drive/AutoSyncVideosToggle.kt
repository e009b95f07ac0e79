/*
 * Adapts a Boolean callback to setAutoSyncVideos, always passing the held fVideos state.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

internal class AutoSyncVideosToggle(private val fVideos: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        setAutoSyncVideos(fVideos, enabled)
    }
}
