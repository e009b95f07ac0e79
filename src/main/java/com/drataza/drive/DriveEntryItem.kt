/*
 * Serves as the item-content lambda of a lazy list: for each index it takes the matching element
 * of items and draws it as a clickable dark card. A click runs the handler built by
 * EntryClickAction, which gets the search query, current path, loading, entries and viewer states.
 * The card body is drawn by EntryCardContent. All states are held by reference, so changes made
 * through them are seen by every other reader.
 */
package com.drataza.drive

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

class DriveEntryItem(
    private val items: List<DriveEntry>,
    private val coroutineScope: CoroutineScope,
    private val searchQuery: MutableState<String>,
    private val currentPath: MutableState<String>,
    private val onUnauthorized: () -> Unit,
    private val onNotify: (String) -> Unit,
    private val loading: MutableState<Boolean>,
    private val api: ApiClient,
    private val entries: MutableState<List<DriveEntry>>,
    private val viewerData: MutableState<Pair<DriveEntry, SignedUrls>?>,
    private val uploadStatus: MutableState<String?>,
    private val context: Context,
    private val uploadProgress: MutableState<Float>,
    private val activeActionEntry: MutableState<DriveEntry?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within items.
        val entry = items[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = EntryClickAction(
                        entry, coroutineScope, searchQuery, currentPath, onUnauthorized,
                        onNotify, loading, api, entries, viewerData
                    )
                ),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF111827))
        ) { EntryCardContent(entry, coroutineScope, onNotify, uploadStatus, api, context, uploadProgress, activeActionEntry) }
    }
}
