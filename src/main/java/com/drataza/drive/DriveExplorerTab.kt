/*
 * The Files tab: the current folder's entries (or a search under it), a parent button, new folder,
 * upload of picked files, the card for files shared from other apps, an action sheet per entry
 * (open, move, delete) and the viewer dialog. Every action is one of the explorer classes beside
 * this file; they share the states below and list again through reload.
 */
package com.drataza.drive

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Holds the activity that the Files tab uses for notices, the picker, the content resolver and shared files. */
internal class ExplorerDirectoryRef(val activity: MainActivity)

/** Ends the session and returns to login. */
internal class ExplorerLogoutAction(private val prefs: AppPrefs, private val loggedIn: MutableState<Boolean>) : () -> Unit {
    /**
     * The token is cleared before loggedIn turns false, so once the flag flips getToken already
     * returns null; server URL and user name stay stored.
     */
    override fun invoke() {
        prefs.clearSession()
        loggedIn.value = false
    }
}

/**
 * Each wrapper reads or writes one state holder of this tab; writing recomposes the parts that
 * read it.
 */
fun readNewFolderName(newFolderName: MutableState<String>): String = newFolderName.value
fun writeNewFolderName(newFolderName: MutableState<String>, value: String) { newFolderName.value = value }
fun writeShowNewFolder(showNewFolder: MutableState<Boolean>, value: Boolean) { showNewFolder.value = value }
fun readCurrentPath(currentPath: MutableState<String>): String = currentPath.value
fun writeActiveActionEntry(activeActionEntry: MutableState<DriveEntry?>, value: DriveEntry?) { activeActionEntry.value = value }
fun writeMoveDestPath(moveDestPath: MutableState<String>, value: String) { moveDestPath.value = value }
fun writeMoveEntry(moveEntry: MutableState<DriveEntry?>, value: DriveEntry?) { moveEntry.value = value }
fun writeViewerData(viewerData: MutableState<Pair<DriveEntry, SignedUrls>?>, value: Pair<DriveEntry, SignedUrls>?) { viewerData.value = value }

/**
 * The unchecked casts are in the LazyColumn key argument below.
 */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun DriveExplorerTab(api: ApiClient, directoryRef: ExplorerDirectoryRef, onLogout: () -> Unit) {
    val activity = directoryRef.activity
    val scope = rememberCoroutineScope()
    // Remembered per activity so every action gets the same notice lambda across recompositions.
    val onNotify: (String) -> Unit = remember(activity) { { notify(activity, it) } }
    val currentPath = remember { mutableStateOf("/") }
    val entries = remember { mutableStateOf<List<DriveEntry>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val showNewFolder = remember { mutableStateOf(false) }
    val newFolderName = remember { mutableStateOf("") }
    // Non-null opens the action sheet for that entry; moveEntry opens the move dialog and
    // viewerData the viewer, and each closes when set back to null.
    val activeActionEntry = remember { mutableStateOf<DriveEntry?>(null) }
    val moveEntry = remember { mutableStateOf<DriveEntry?>(null) }
    val moveDestPath = remember { mutableStateOf("") }
    val viewerData = remember { mutableStateOf<Pair<DriveEntry, SignedUrls>?>(null) }
    // While non-null, the status text and a determinate progress bar are shown; uploadProgress
    // holds the bar's fraction.
    val uploadStatus = remember { mutableStateOf<String?>(null) }
    // Declared as MutableState<Float> so it can be passed where that type is expected; reads and
    // writes through value box the float.
    val uploadProgress: MutableState<Float> = remember { mutableFloatStateOf(0f) }
    // Set once from the path at first composition, which is "/", and not updated while browsing
    // later; the user edits it in the shared-files card.
    val sharedTarget = remember { mutableStateOf(currentPath.value) }
    val sharedUploading = remember { mutableStateOf(false) }
    // Every listing goes through reload with the tab's shared states; path is the folder to list.
    val listAt: (String) -> Unit = { path ->
        reload(scope, currentPath, onLogout, onNotify, loading, api, searchQuery, entries, path)
    }
    // A cancelled picker gives an empty list and nothing starts; otherwise the picked files upload
    // in a coroutine of this tab's scope.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch {
            uploadPickedFiles(uris, onNotify, activity, currentPath, uploadStatus, uploadProgress, api, scope, onLogout, loading, searchQuery, entries)
        }
    }

    // The first listing, of "/", runs once when the tab enters composition.
    LaunchedEffect(Unit) { listAt(currentPath.value) }

    Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // There is no up button at the root. The parent is everything before the last slash:
            // /a/b goes to /a, and /a gives an empty string, which becomes /. The search is
            // cleared first, since reload is given the query state.
            if (currentPath.value != "/") {
                IconButton(onClick = {
                    searchQuery.value = ""
                    listAt(currentPath.value.substringBeforeLast('/').ifEmpty { "/" })
                }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Up") }
            }
            Text(currentPath.value, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            IconButton(onClick = { writeShowNewFolder(showNewFolder, true) }) { Icon(Icons.Default.CreateNewFolder, contentDescription = "New folder") }
            IconButton(onClick = { picker.launch(arrayOf("*/*")) }) { Icon(Icons.Default.Upload, contentDescription = "Upload") }
            IconButton(onClick = onLogout) { Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Log out") }
        }
        // Typing only changes the query; nothing is listed until the search icon calls listAt with
        // the current path.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            label = { Text("Search") },
            singleLine = true,
            trailingIcon = { IconButton(onClick = { listAt(currentPath.value) }) { Icon(Icons.Default.Search, contentDescription = "Search") } },
            modifier = Modifier.fillMaxWidth()
        )
        // The shared URIs live in the activity; the card shows while that list is non-empty.
        val shared = activity.sharedUrisState.value
        if (shared.isNotEmpty()) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("${shared.size} shared file(s)")
                    OutlinedTextField(
                        value = sharedTarget.value, onValueChange = { sharedTarget.value = it },
                        label = { Text("Target folder") }, singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Disabled while sharedUploading is true; the starter and the dismiss
                        // action both get that state.
                        Button(
                            enabled = !sharedUploading.value,
                            onClick = SharedUploadStarter(scope, sharedUploading, sharedTarget, activity, activity.sharedUrisState, api)
                        ) { Text("Upload") }
                        TextButton(onClick = SharedUrisClearAction(activity, sharedUploading)) { Text("Dismiss") }
                    }
                }
            }
        }
        uploadStatus.value?.let {
            Text(it)
            // This overload takes progress as a function, so the indicator calls the reader object
            // to get the current fraction.
            LinearProgressIndicator(progress = UploadProgressReader(uploadProgress), modifier = Modifier.fillMaxWidth())
        }
        // An indeterminate bar shows while loading is true.
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        val list = entries.value
        // One DriveEntryItem is built per composition with this snapshot of the list, and it draws
        // the row for a given index.
        val item = DriveEntryItem(
            list, scope, searchQuery, currentPath, onLogout, onNotify, loading, api, entries, viewerData,
            uploadStatus, activity, uploadProgress, activeActionEntry
        )
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keys and content types come per index from the same list; Compose needs keys to be
            // unique within the list, and the unchecked casts adapt the selector to the types
            // items expects.
            items(
                count = list.size,
                key = ItemKeyAt(DriveEntryPathSelector as (Any?) -> Any?, list) as (Int) -> Any,
                contentType = ItemContentTypeAt(NullContentType, list),
                // Each row is drawn by the DriveEntryItem for its index.
                itemContent = { index -> item(this, index) }
            )
        }
    }

    // The dialogs sit outside the Column and are drawn over it whenever their state is set.
    if (showNewFolder.value) {
        AlertDialog(
            onDismissRequest = HideNewFolderAction(showNewFolder),
            title = { Text("New folder") },
            text = {
                OutlinedTextField(
                    value = readNewFolderName(newFolderName), onValueChange = NewFolderNameChange(newFolderName),
                    label = { Text("Name") }, singleLine = true
                )
            },
            confirmButton = {
                Button(onClick = CreateFolderAction(
                    scope, newFolderName, currentPath, onNotify, api, showNewFolder, onLogout, loading, searchQuery, entries
                )) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = HideNewFolderAction(showNewFolder)) { Text("Cancel") } }
        )
    }

    activeActionEntry.value?.let { entry ->
        AlertDialog(
            onDismissRequest = ClearActiveEntryAction(activeActionEntry),
            title = { Text(entry.name) },
            text = {
                Column {
                    // Open is offered only for files; folders get only Move and Delete.
                    if (!entry.isDir) {
                        TextButton(onClick = OpenViewerAction(scope, activeActionEntry, entry, onNotify, api, viewerData)) { Text("Open") }
                    }
                    // Move is given the entry together with the sheet, destination and move-entry
                    // states.
                    TextButton(onClick = MoveAction(entry, activeActionEntry, moveDestPath, moveEntry)) { Text("Move") }
                    // The delete action is built and invoked in one step on click, using the entry
                    // captured when the sheet was drawn.
                    TextButton(onClick = {
                        DeleteEntryAction(scope, activeActionEntry, onNotify, entry, api, currentPath, onLogout, loading, searchQuery, entries)()
                    }) { Text("Delete") }
                }
            },
            confirmButton = { TextButton(onClick = ClearActiveEntryAction(activeActionEntry)) { Text("Cancel") } }
        )
    }

    // Dismiss and Cancel run the same clear action; Move builds the move action with the typed
    // destination state and runs it at once.
    moveEntry.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { ClearMoveEntryAction(moveEntry)() },
            title = { Text("Move ${entry.name}") },
            text = {
                OutlinedTextField(
                    value = moveDestPath.value, onValueChange = { SetMoveDestPathAction(moveDestPath)(it) },
                    label = { Text("Destination path") }, singleLine = true
                )
            },
            confirmButton = {
                Button(onClick = {
                    MoveEntryAction(scope, onNotify, api, entry, moveDestPath, moveEntry, currentPath, onLogout, loading, searchQuery, entries)()
                }) { Text("Move") }
            },
            dismissButton = { TextButton(onClick = { ClearMoveEntryAction(moveEntry)() }) { Text("Cancel") } }
        )
    }

    // The pair is destructured into the entry and its signed URLs; saving to the device runs in
    // this tab's scope, and dismissing sets viewerData to null, which removes the dialog.
    viewerData.value?.let { (entry, signed) ->
        ZeroDownloadViewerDialog(
            entry = entry,
            signed = signed,
            onSaveToDevice = {
                scope.launch { saveEntryToDownloads(entry, onNotify, uploadStatus, activity, api, signed, uploadProgress) }
            },
            onDismiss = { writeViewerData(viewerData, null) }
        )
    }
}
