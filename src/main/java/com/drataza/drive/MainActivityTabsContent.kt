/*
 * Lays out the main screen's content area inside the given padding and shows one of three tabs,
 * picked by the shared selectedTab index. Compose runs invoke again when that index changes, and
 * only the chosen branch is composed. The caller owns the tab index and login state. Both logout
 * actions get the same prefs and loggedIn objects, so either tab's action works on one shared
 * login flag.
 */
package com.drataza.drive

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class MainActivityTabsContent(
    private val api: ApiClient,
    private val activity: MainActivity,
    private val prefs: AppPrefs,
    private val selectedTab: MutableIntState,
    private val loggedIn: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(pad: PaddingValues) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(pad),
            contentAlignment = Alignment.TopStart
        ) {
            // Indexes 0 and 1 pick their own tabs. Any other value, including negative numbers or
            // values above 2, falls through to the backup and settings tab, so something is always
            // shown.
            when (selectedTab.intValue) {
                // Each ref is remembered with activity as its key. Because remember sits inside a
                // when branch, switching to another tab drops the stored ref, and coming back
                // builds a fresh one.
                0 -> DriveExplorerTab(
                    api = api,
                    directoryRef = remember(activity) { ExplorerDirectoryRef(activity) },
                    onLogout = ExplorerLogoutAction(prefs = prefs, loggedIn = loggedIn)
                )

                1 -> AutoSyncTab(
                    prefs = prefs,
                    autoSyncRef = remember(activity) { AutoSyncRef(activity) }
                )

                else -> BackupAndSettingsTab(
                    api = api,
                    prefs = prefs,
                    settingsRef = remember(activity) { BackupSettingsRef(activity) },
                    onLogout = BackupSettingsLogoutAction(prefs = prefs, loggedIn = loggedIn)
                )
            }
        }
    }
}
