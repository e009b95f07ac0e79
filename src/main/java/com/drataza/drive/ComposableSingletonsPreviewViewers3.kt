/*
 * Supplies a single label, meant for a row, that offers to open the item in an external player.
 */
package com.drataza.drive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ComposableSingletonsPreviewViewers3() {
  Text(text = "Open in VLC / External Player")
}
