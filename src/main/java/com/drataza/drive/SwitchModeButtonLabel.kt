/*
 * Labels the mode-switch button inside a Row; for nextMode "X" it shows "Switch to X".
 */
package com.drataza.drive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.SwitchModeButtonLabel(nextMode: String) {
    Text("Switch to $nextMode")
}
