/*
 * Exposes the upload progress state as a zero-argument Float supplier that reads the current value
 * on every call.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

internal class UploadProgressReader(
    private val uploadProgress: MutableState<Float>
) : () -> Float {
    override fun invoke(): Float {
        return uploadProgress.value
    }
}
