/*
 * The auto-sync tab: the folder rules with their ledger counts, an enabled switch and a reset, a
 * form that adds a rule for a folder picked through the storage access framework, the interval,
 * Wi-Fi only and charging only settings, "Sync now" and the last sync's summary. Every change of
 * rules or settings is stored in AppPrefs and reschedules the periodic sync.
 */
package com.drataza.drive

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.UUID

/** Holds the activity that the auto-sync tab uses for the folder picker, the ledger and notices. */
internal class AutoSyncRef(val activity: MainActivity)

/**
 * Each of these writes its argument into the given state holder, which recomposes whatever reads
 * that state.
 */
fun setAutoSyncVideos(fVideos: MutableState<Boolean>, enabled: Boolean) { fVideos.value = enabled }
fun setAutoSyncDocs(fDocs: MutableState<Boolean>, enabled: Boolean) { fDocs.value = enabled }
fun setAutoSyncAudio(fAudio: MutableState<Boolean>, enabled: Boolean) { fAudio.value = enabled }
fun setAutoSyncArchives(fArchives: MutableState<Boolean>, enabled: Boolean) { fArchives.value = enabled }
fun setAutoSyncCustomExts(customExts: MutableState<String>, value: String) { customExts.value = value }

/**
 * The label takes all the width the switch leaves, so the switch sits at the right edge; the
 * switch keeps no state of its own and flips only when the caller writes the new value back.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
internal fun AutoSyncTab(prefs: AppPrefs, autoSyncRef: AutoSyncRef) {
    val activity = autoSyncRef.activity
    // Remembered per activity, so recompositions reuse one ledger object and a new activity gets a
    // new one.
    val db = remember(activity) { SyncLedgerDb(activity) }
    // Read from prefs once; after that saveRules keeps this state and the stored list equal.
    val rules = remember { mutableStateOf(prefs.syncRules) }
    // Bumped after a reset or a run, so the ledger counts and the summary are read again.
    val refresh = remember { mutableIntStateOf(0) }
    // A run ends after "Sync now" returns, so every change in the worker's runs bumps refresh too.
    DisposableEffect(activity) {
        // The tag is the worker's class name, and this LiveData emits whenever the state of any
        // work with that tag changes; the observer ignores the list, because only the bump
        // matters.
        val runs = WorkManager.getInstance(activity).getWorkInfosByTagLiveData(FolderSyncWorker::class.java.name)
        val observer = Observer<List<WorkInfo>> { refresh.intValue++ }
        // Observed with the activity as lifecycle owner; onDispose removes the observer when the
        // tab leaves composition, so it stops bumping a state nothing shows.
        runs.observe(activity, observer)
        onDispose { runs.removeObserver(observer) }
    }
    // Kept as text so an empty or half-typed value can stay on screen; only text that parses as an
    // Int reaches prefs.
    val interval = remember { mutableStateOf(prefs.syncIntervalMinutes.toString()) }
    val wifiOnly = remember { mutableStateOf(prefs.wifiOnly) }
    val chargingOnly = remember { mutableStateOf(prefs.chargingOnly) }
    // Null hides the new-rule form and shows "Add folder"; a picked tree URI shows the form.
    val newTree = remember { mutableStateOf<Uri?>(null) }
    // The form starts with remote folder /PhoneBackup and only images on; these values are not
    // reset after a save, so the next form begins with the last choices.
    val remoteFolder = remember { mutableStateOf("/PhoneBackup") }
    val fImages = remember { mutableStateOf(true) }
    val fVideos = remember { mutableStateOf(false) }
    val fDocs = remember { mutableStateOf(false) }
    val fAudio = remember { mutableStateOf(false) }
    val fArchives = remember { mutableStateOf(false) }
    val customExts = remember { mutableStateOf("") }
    // Every change to the rule list goes through here: screen state, then prefs, then a new
    // periodic schedule.
    val saveRules: (List<SyncRule>) -> Unit = {
        rules.value = it
        prefs.syncRules = it
        SyncScheduler.schedulePeriodic(activity)
    }
    // A cancelled picker gives null and nothing changes; the persistable read grant lets the tree
    // still be read after the app restarts.
    val treePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            activity.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            newTree.value = uri
        }
    }

    // Padding comes after verticalScroll, so it belongs to the scrolled content rather than the
    // viewport.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Auto-sync folders", style = MaterialTheme.typography.titleLarge)
        // Reading refresh here makes this content depend on it, so each bump recomposes and calls
        // countForRule and getLastSyncSummary again; neither of those is backed by Compose state.
        refresh.intValue
        for (rule in rules.value) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    // Maps over rules.value at click time and replaces only the rule with the same
                    // id, through copy, keeping the list order.
                    SwitchRow(rule.name, rule.enabled) { on ->
                        saveRules(rules.value.map { if (it.id == rule.id) it.copy(enabled = on) else it })
                    }
                    Text("→ ${rule.remoteFolder}")
                    Text(rule.summaryTypes())
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The ledger is queried during composition, once per rule on every
                        // recomposition.
                        Text("${db.countForRule(rule.id)} file(s) synced", Modifier.weight(1f))
                        // clearRule drops this rule's ledger rows; the bump then redraws the
                        // count.
                        TextButton(onClick = {
                            db.clearRule(rule.id)
                            refresh.intValue++
                            notify(activity, "${rule.name} will upload again")
                        }) { Text("Reset") }
                    }
                }
            }
        }
        val tree = newTree.value
        if (tree == null) {
            Button(onClick = { treePicker.launch(null) }) { Text("Add folder") }
        } else {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The name falls back from the document's display name to the URI's last path
                    // segment, then to "Folder"; it is both shown and stored as the rule name.
                    val name = DocumentFile.fromTreeUri(activity, tree)?.name ?: tree.lastPathSegment ?: "Folder"
                    Text(name)
                    OutlinedTextField(
                        value = remoteFolder.value, onValueChange = { remoteFolder.value = it },
                        label = { Text("Remote folder") }, singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                    // Images writes its state inline; the other four switches and the extension
                    // field get callback objects built from their state.
                    SwitchRow("Images", fImages.value) { fImages.value = it }
                    SwitchRow("Videos", fVideos.value, AutoSyncVideosToggle(fVideos))
                    SwitchRow("Docs", fDocs.value, AutoSyncDocsToggle(fDocs))
                    SwitchRow("Audio", fAudio.value, AutoSyncAudioToggle(fAudio))
                    SwitchRow("Archives", fArchives.value, AutoSyncArchivesToggle(fArchives))
                    OutlinedTextField(
                        value = customExts.value, onValueChange = AutoSyncCustomExtsChange(customExts),
                        label = { Text("Custom extensions") }, singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The new rule gets a random UUID as id, so picking the same folder twice
                        // yields two separate rules; the URI is stored in its string form, and
                        // clearing newTree closes the form.
                        Button(onClick = {
                            saveRules(rules.value + SyncRule(
                                id = UUID.randomUUID().toString(), name = name, treeUri = tree.toString(),
                                remoteFolder = remoteFolder.value, syncImages = fImages.value, syncVideos = fVideos.value,
                                syncDocs = fDocs.value, syncAudio = fAudio.value, syncArchives = fArchives.value,
                                customExtensions = customExts.value
                            ))
                            newTree.value = null
                        }) { Text("Save rule") }
                        // Cancel only closes the form; the read grant taken in the picker stays.
                        TextButton(onClick = { newTree.value = null }) { Text("Cancel") }
                    }
                }
            }
        }
        Text("Settings", style = MaterialTheme.typography.titleMedium)
        // Each keystroke that parses saves and reschedules: typing 120 stores 1, then 12, then
        // 120. An empty field or text like 12a leaves the stored value as it was.
        OutlinedTextField(
            value = interval.value,
            onValueChange = {
                interval.value = it
                it.toIntOrNull()?.let { minutes ->
                    prefs.syncIntervalMinutes = minutes
                    SyncScheduler.schedulePeriodic(activity)
                }
            },
            label = { Text("Interval (minutes)") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth()
        )
        // Both switches write the screen state, then prefs, then reschedule, in the same order as
        // saveRules.
        SwitchRow("Wi-Fi only", wifiOnly.value) {
            wifiOnly.value = it
            prefs.wifiOnly = it
            SyncScheduler.schedulePeriodic(activity)
        }
        SwitchRow("Charging only", chargingOnly.value) {
            chargingOnly.value = it
            prefs.chargingOnly = it
            SyncScheduler.schedulePeriodic(activity)
        }
        // The notice appears as soon as runNow returns, whatever the run later does; the summary
        // below refreshes through the WorkManager observer.
        Button(onClick = {
            SyncScheduler.runNow(activity)
            notify(activity, "Sync started")
        }) { Text("Sync now") }
        // A blank summary, including one never written, shows as never.
        Text("Last sync: " + prefs.getLastSyncSummary().ifBlank { "never" })
    }
}
