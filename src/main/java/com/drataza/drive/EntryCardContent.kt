/*
 * Renders one drive entry as a row inside a card's column: an icon for the entry type, the name
 * and size stacked in a column, then trailing action buttons. The icon depends on the directory
 * flag, the path and the extension sets in SyncRule. Files also get a button whose click handler
 * comes from SaveEntryOnClick, which is handed the shared upload status and progress states.
 * Every entry gets an edit button that stores the entry in activeActionEntry, so any code reading
 * that state sees which entry was picked.
 */
package com.drataza.drive

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.EntryCardContent(
    entry: DriveEntry,
    coroutineScope: CoroutineScope,
    onNotify: (String) -> Unit,
    uploadStatus: MutableState<String?>,
    api: ApiClient,
    context: Context,
    uploadProgress: MutableState<Float>,
    activeActionEntry: MutableState<DriveEntry?>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Branch order matters: the "/Encrypted" directory must be tested before the plain
        // directory case or it would get the folder icon. Extension tests run only for files. An
        // extension found in several sets takes the first match, video before image before audio,
        // and one found in none falls back to the document icon.
        val icon = when {
            entry.isDir && entry.path == "/Encrypted" -> Icons.Default.Lock
            entry.isDir                               -> Icons.Default.Folder
            entry.ext in SyncRule.VIDEO_EXTS          -> Icons.Default.Movie
            entry.ext in SyncRule.IMAGE_EXTS          -> Icons.Default.Image
            entry.ext in SyncRule.AUDIO_EXTS          -> Icons.Default.MusicNote
            else                                      -> Icons.Default.Description
        }

        // Directories and files get different tints; no content description is set because the
        // name text sits right beside the icon.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = if (entry.isDir) Color(0xFF38BDF8) else Color(0xFF94A3B8)
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width the icon and buttons leave, so long names
        // are cut with an ellipsis on one line and the buttons stay at the end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = entry.name + if (entry.encrypted) " 🔒" else "",
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Directories show "Folder" in place of a size; formatBytes runs only for files.
            Text(
                text = if (entry.isDir) "Folder" else formatBytes(entry.size),
                color = Color(0xFF94A3B8),
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (!entry.isDir) {
            IconButton(onClick = SaveEntryOnClick(
                coroutineScope, entry, onNotify, uploadStatus, api, context, uploadProgress
            )) {
                Icon(Icons.Default.MoreVert, contentDescription = "More")
            }
        }
        // remember(entry) reuses the same click lambda across recompositions while the entry is
        // unchanged, and builds a new one when a different entry is shown.
        IconButton(onClick = remember(entry) { { activeActionEntry.value = entry } }) { Icon(Icons.Default.Edit, contentDescription = "Edit") }
    }
}
