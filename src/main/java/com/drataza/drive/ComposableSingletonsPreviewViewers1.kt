/*
 * Labels the viewer's save button inside its row.
 */
package com.drataza.drive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ComposableSingletonsPreviewViewers1() {
  Text(text = "Save")
}
