/*
 * Callback that copies the given WebDAV URL string to the clipboard and then tells the user.
 */
package com.drataza.drive

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyWebDavUrlAction(
    private val clipboard: ClipboardManager,
    private val dav: String,
    private val onNotify: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(dav))
        onNotify("WebDAV URL copied")
    }
}
