/*
 * Binds one byte count at construction, so every invocation calls setBackupMaxPartBytes with that
 * same value.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableLongState

internal class BackupMaxPartBytesSet(private val bytes: Long, private val maxPartBytes: MutableLongState) : () -> Unit {
    override fun invoke() {
        setBackupMaxPartBytes(maxPartBytes, bytes)
    }
}
