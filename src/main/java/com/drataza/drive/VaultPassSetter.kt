/*
 * Writes a new passphrase into shared Compose state used by vault actions.
 */
package com.drataza.drive

import androidx.compose.runtime.MutableState

internal class VaultPassSetter(
    private val vaultPass: MutableState<String>
) {
    operator fun invoke(value: String) {
        vaultPass.value = value
    }
}
