/*
 * Shows the given label string as a plain Material 3 Text.
 */
package com.drataza.drive

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun BackupLabel(lbl: String) {
    Text(lbl)
}
