/*
 * Acts as a no-argument action that empties the activity's pending shared-file list. It does
 * nothing while the uploading flag is true.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

internal class SharedUrisClearAction(
    private val activity: MainActivity,
    private val uploading: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // Shared files are only discarded while no upload is running.
        if (!uploading.value) {
            activity.sharedUrisState.value = emptyList()
        }
    }
}
