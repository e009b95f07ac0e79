/*
 * Labels the viewer's close button inside its row.
 */
package com.drataza.drive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ComposableSingletonsPreviewViewers2() {
  Text(text = "Close")
}
