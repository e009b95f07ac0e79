/*
 * Holds one reusable composable lambda per small UI fragment, so callers can pass the same object
 * each time. Each public field holds its composable body, typed as a composable function over its
 * receiver scope, and the internal getters return those fields.
 */
package com.drataza.drive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

public object ComposableSingletonsPreviewViewersKt {
  @JvmField
  public var saveLabel: @Composable RowScope.() -> Unit = { SaveLabel() }

  @JvmField
  public var closeLabel: @Composable RowScope.() -> Unit = { CloseLabel() }

  @JvmField
  public var externalPlayerLabel: @Composable RowScope.() -> Unit = { ExternalPlayerLabel() }

  @JvmField
  public var listGap: @Composable LazyItemScope.() -> Unit = { ListGap() }

  /**
   * These getters read the field when they are called, so if a public var is reassigned, the next
   * caller gets the new value.
   */
  internal fun getSaveLabel(): @Composable RowScope.() -> Unit = saveLabel

  internal fun getCloseLabel(): @Composable RowScope.() -> Unit = closeLabel

  internal fun getExternalPlayerLabel(): @Composable RowScope.() -> Unit = externalPlayerLabel

  internal fun getListGap(): @Composable LazyItemScope.() -> Unit = listGap

  /** Labels the viewer's save button inside its row. */
  @Composable
  private fun RowScope.SaveLabel() {
    Text(text = "Save")
  }

  /** Labels the viewer's close button inside its row. */
  @Composable
  private fun RowScope.CloseLabel() {
    Text(text = "Close")
  }

  /**
   * Supplies a single label, meant for a row, that offers to open the item in an external player.
   */
  @Composable
  private fun RowScope.ExternalPlayerLabel() {
    Text(text = "Open in VLC / External Player")
  }

  /**
   * Adds a fixed vertical gap of 16 dp as one lazy-list item, separating the entries around it in a
   * scrolling list.
   */
  @Composable
  private fun LazyItemScope.ListGap() {
    Spacer(modifier = Modifier.height(16.dp))
  }
}
