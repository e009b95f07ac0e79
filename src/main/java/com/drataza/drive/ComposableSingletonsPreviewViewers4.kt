/*
 * Adds a fixed vertical gap of 16 dp as one lazy-list item, separating the entries around it in a
 * scrolling list.
 */
package com.drataza.drive

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ComposableSingletonsPreviewViewers4() {
  Spacer(modifier = Modifier.height(16.dp))
}
