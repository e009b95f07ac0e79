/*
 * Progress callback that turns transferred and total byte counts into a fraction stored in
 * uploadProgress.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

internal class DownloadProgressListener(
    private val uploadProgress: MutableState<Float>
) : (Long, Long) -> Unit {
    override fun invoke(transferred: Long, total: Long) {
        // Non-positive totals are ignored; for example, 512 of 2048 stores 0.25.
        if (total > 0) uploadProgress.value = transferred.toFloat() / total
    }
}
