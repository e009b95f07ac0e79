/*
 * The backup and settings tab: the server's status with the WebDAV URL and its copy button, the
 * vault (enable, unlock, lock, switch mode), the Telegram storage sign-in (keys, phone code, 2FA),
 * the backup export (root, part size, split switch, plan, a download per part) and logout. Each
 * action is one of the classes beside this file; the ones that change the server load the status
 * again through loadStatus.
 */
package com.drataza.drive

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Holds the activity that the backup and settings tab uses for notices and downloads. */
internal class BackupSettingsRef(val activity: MainActivity)

/**
 * The logout action here is the same class the Files tab uses: it clears the stored token and sets
 * loggedIn to false.
 */
internal typealias BackupSettingsLogoutAction = ExplorerLogoutAction

/** Loads the server status into [statusState] in [scope]; a failure is told through onNotify. */
fun loadStatus(scope: CoroutineScope, onNotify: (String) -> Unit, api: ApiClient, statusState: MutableState<ServerStatus?>) {
    // Runs in the given scope, here the tab's remembered one, so it is cancelled when the tab
    // leaves composition; the loader runs on the IO dispatcher and the result is written back on
    // the scope's own dispatcher. On failure the old status stays, and a null message falls back
    // to a fixed text.
    scope.launch {
        try {
            statusState.value = withContext(Dispatchers.IO) { ServerStatusLoader(api)() }
        } catch (e: Exception) {
            onNotify(e.message ?: "Failed to load status")
        }
    }
}

/**
 * These wrappers read or write one state holder each; writing recomposes anything that reads it.
 */
fun getBackupExportRoot(exportRoot: MutableState<String>): String = exportRoot.value
fun setBackupExportRoot(exportRoot: MutableState<String>, value: String) { exportRoot.value = value }
fun getBackupMaxPartBytes(maxPartBytes: MutableLongState): Long = maxPartBytes.longValue
fun setBackupMaxPartBytes(maxPartBytes: MutableLongState, value: Long) { maxPartBytes.longValue = value }
fun getBackupSplitOversized(splitOversized: MutableState<Boolean>): Boolean = splitOversized.value
fun setBackupSplitOversized(splitOversized: MutableState<Boolean>, value: Boolean) { splitOversized.value = value }
fun setBackupPlan(plan: MutableState<ExportPlan?>, value: ExportPlan?) { plan.value = value }
fun setBackupDlStatus(dlStatus: MutableState<String?>, value: String?) { dlStatus.value = value }

/**
 * One MiB, 1,048,576 bytes, held as a Long: 2048 * MB is 2,147,483,648, one more than
 * Int.MAX_VALUE, so Int arithmetic would overflow for the 2 GB preset.
 */
private const val MB = 1024L * 1024L

/**
 * The field shows state.value but only onChange updates it, so a caller that ignores the text
 * leaves the field unchanged; secret masks the input.
 */
@Composable
private fun TextInput(label: String, state: MutableState<String>, onChange: (String) -> Unit, secret: Boolean = false) {
    OutlinedTextField(
        value = state.value, onValueChange = onChange, label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * FlowRow, used for the part-size presets, needs the experimental layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BackupAndSettingsTab(api: ApiClient, prefs: AppPrefs, settingsRef: BackupSettingsRef, onLogout: () -> Unit) {
    val activity = settingsRef.activity
    val scope = rememberCoroutineScope()
    // Remembered per activity so the same lambda object is passed on every recomposition.
    val onNotify: (String) -> Unit = remember(activity) { { notify(activity, it) } }
    // Null until the first load succeeds; if that load fails it stays null and the screen keeps
    // showing "Loading status...".
    val status = remember { mutableStateOf<ServerStatus?>(null) }
    val vaultPass = remember { mutableStateOf("") }
    val tgApiId = remember { mutableStateOf("") }
    val tgApiHash = remember { mutableStateOf("") }
    val tgPhone = remember { mutableStateOf("") }
    val tgCode = remember { mutableStateOf("") }
    val tg2fa = remember { mutableStateOf("") }
    val showTgCode = remember { mutableStateOf(false) }
    val showTg2fa = remember { mutableStateOf(false) }
    val exportRoot = remember { mutableStateOf("/") }
    // The default part size is 1024 * MB, that is 1,073,741,824 bytes.
    val maxPartBytes = remember { mutableLongStateOf(1024 * MB) }
    val splitOversized = remember { mutableStateOf(false) }
    val plan = remember { mutableStateOf<ExportPlan?>(null) }
    val dlStatus = remember { mutableStateOf<String?>(null) }
    val clipboard = LocalClipboardManager.current

    // Runs once when the tab enters composition; loadStatus starts its own coroutine, so the
    // effect body returns at once.
    LaunchedEffect(Unit) { loadStatus(scope, onNotify, api, status) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Server", style = MaterialTheme.typography.titleLarge)
        // Local copy so the branches below can use a non-null status.
        val s = status.value
        if (s == null) {
            Text("Loading status...")
        } else {
            Text("Account: ${s.username} on ${prefs.serverUrl}")
            Text(
                "Telegram: " + when {
                    s.tgAuthorized -> "connected as ${s.tgName} (@${s.tgUsername})"
                    s.tgHasKeys -> "keys saved, not connected"
                    else -> "not set up"
                }
            )
            Text("Channel: ${s.channelTitle}")
            // A disabled vault reads "off" even if unlocked is set; the mode is shown in every
            // case.
            Text("Vault: " + (if (!s.vaultEnabled) "off" else if (s.vaultUnlocked) "unlocked" else "locked") + " (mode ${s.encryptionMode})")
            Text("Files: ${s.fileCount} (${formatBytes(s.totalBytes)})")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("WebDAV: ${s.webdavUrl}", Modifier.weight(1f))
                // Built on each composition with this status's WebDAV URL, the clipboard and the
                // notice callback.
                IconButton(onClick = CopyWebDavUrlAction(clipboard, s.webdavUrl, onNotify)) {
                    Icon(Icons.Default.ContentCopy, contentDescription = "Copy WebDAV URL")
                }
            }

            Text("Vault", style = MaterialTheme.typography.titleMedium)
            // Enable and unlock share one passphrase field; which button appears depends on
            // whether the vault is enabled.
            if (!s.vaultEnabled || !s.vaultUnlocked) {
                TextInput("Vault passphrase", vaultPass, VaultPassSetter(vaultPass)::invoke, secret = true)
                if (!s.vaultEnabled) {
                    Button(onClick = SetupVaultLauncher(scope, onNotify, api, vaultPass, status)::invoke) { Text("Enable vault") }
                } else {
                    Button(onClick = UnlockVaultLauncher(scope, onNotify, api, vaultPass, status)::invoke) { Text("Unlock vault") }
                }
            } else {
                // Any mode other than vault, including all or an unknown one, switches to vault;
                // vault switches to all.
                val nextMode = if (s.encryptionMode == "vault") "all" else "vault"
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both handlers are built on each recomposition from the current scope, API
                    // and status state.
                    Button(onClick = lockVaultClick(scope, onNotify, api, status)) { Text("Lock vault") }
                    OutlinedButton(onClick = setVaultModeClick(scope, onNotify, api, nextMode, status)) { SwitchModeButtonLabel(nextMode) }
                }
            }

            Text("Telegram storage", style = MaterialTheme.typography.titleMedium)
            // Three stages by status: no keys shows the key form, keys without authorization show
            // the phone sign-in, and an authorized account shows nothing here.
            if (!s.tgHasKeys) {
                TextInput("API id", tgApiId, tgApiIdChanged(tgApiId))
                TextInput("API hash", tgApiHash, tgApiHashChanged(tgApiHash))
                // The action is built at click time from the states holding the typed id and hash.
                Button(onClick = { TgApiConnectAction(scope, onNotify, api, tgApiId, tgApiHash, status) }) { Text("Save keys") }
            } else if (!s.tgAuthorized) {
                TextInput("Phone number", tgPhone, { TgPhoneSetter(tgPhone, it) })
                Button(onClick = { SendTgCodeAction(scope, onNotify, api, tgPhone, showTgCode) }) { Text("Send code") }
                // The code field appears only once showTgCode is true, and the 2FA field only once
                // showTg2fa is; both flags are handed to the actions that get them.
                if (showTgCode.value) {
                    TextInput("Login code", tgCode, { TgCodeSetter(tgCode, it) })
                    Button(onClick = { VerifyTgCodeAction(scope, onNotify, api, tgCode, showTg2fa, showTgCode, status) }) { Text("Verify code") }
                }
                if (showTg2fa.value) {
                    TextInput("2FA password", tg2fa, { Tg2faSetter(tg2fa, it) }, secret = true)
                    Button(onClick = TelegramConnectLauncher(scope, onNotify, api, tg2fa, showTg2fa, status)) { Text("Connect") }
                }
            }
        }

        Text("Backup export", style = MaterialTheme.typography.titleMedium)
        TextInput("Root folder", exportRoot, BackupExportRootChange(exportRoot))
        Text("Part size: ${formatBytes(getBackupMaxPartBytes(maxPartBytes))}")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Four presets pair a byte count with its label, for example 100 * MB = 104,857,600
            // bytes; each click runs the action built for that preset with maxPartBytes.
            for ((bytes, label) in listOf(100 * MB to "100 MB", 500 * MB to "500 MB", 1024 * MB to "1 GB", 2048 * MB to "2 GB")) {
                OutlinedButton(onClick = BackupMaxPartBytesSet(bytes, maxPartBytes)) { BackupLabel(label) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Split oversized files", Modifier.weight(1f))
            Switch(checked = getBackupSplitOversized(splitOversized), onCheckedChange = BackupSplitOversizedToggle(splitOversized))
        }
        // The plan action gets the root, part size and split flag states along with the plan state
        // that the list below is drawn from.
        Button(onClick = BackupPlanClick(scope, onNotify, splitOversized, api, exportRoot, maxPartBytes, plan)) { Text("Compute plan") }
        // Nothing below the button shows until plan holds a value.
        plan.value?.let { p ->
            Text("${p.totalFiles} files, ${formatBytes(p.totalBytes)}, ${p.partCount} part(s)")
            for (part in p.parts) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Part ${part.partNumber}: ${part.fileCount} files, ${formatBytes(part.totalBytes)}" +
                            if (part.oversized) " (oversized)" else "",
                        Modifier.weight(1f)
                    )
                    // Each part has its own download action, given the whole plan and this part;
                    // its text goes to dlStatus, which is shown under the list only while
                    // non-null.
                    OutlinedButton(onClick = BackupDownloadLauncher(scope, api, activity, dlStatus, p, part, onNotify)::invoke) {
                        Text("Download")
                    }
                }
            }
        }
        dlStatus.value?.let { Text(it) }

        // Logout is whatever the caller passes in.
        Button(onClick = onLogout) { Text("Log out") }
    }
}
