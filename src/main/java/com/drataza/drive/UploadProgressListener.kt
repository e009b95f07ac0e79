/*
 * Stores sent/total as progress and skips non-positive totals, which would give NaN or infinity.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

class UploadProgressListener(val uploadProgress: MutableState<Float>)

operator fun UploadProgressListener.invoke(sent: Long, total: Long) {
        if (total > 0) uploadProgress.value = sent.toFloat() / total
}
