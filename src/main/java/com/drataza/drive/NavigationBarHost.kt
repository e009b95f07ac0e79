/*
 * Draws the bottom navigation bar, whose three items read and write the MutableIntState that
 * MainActivity uses to pick its screen. Tapping an item sets the index, and the activity's
 * when-block recomposes to show the matching screen. Item order maps to indexes 0, 1 and 2, so
 * adding or reordering items must keep these numbers in step with that when-block.
 */
package com.drataza.drive

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.PeopleAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
fun NavigationBarHost(selectedTab: MutableIntState) {
    // The container colour is a fixed constant rather than a value from the MaterialTheme color
    // scheme.
    NavigationBar(
        containerColor = Color(0xFF111827)
    ) {
        NavigationBarItem(
            selected = selectedTab.intValue == 0,
            onClick = remember { { selectedTab.intValue = 0 } },
            icon = {
                Icon(Icons.Filled.Cloud, contentDescription = "Meus Arquivos")
            },
            label = { Text("Arquivos") }
        )
        NavigationBarItem(
            selected = selectedTab.intValue == 1,
            onClick = remember { { selectedTab.intValue = 1 } },
            icon = {
                Icon(Icons.Filled.AutoAwesome, contentDescription = "Sincronização automática")
            },
            label = { Text("Sincronização") }
        )
        NavigationBarItem(
            selected = selectedTab.intValue == 2,
            onClick = remember { { selectedTab.intValue = 2 } },
            icon = {
                Icon(Icons.Filled.PeopleAlt, contentDescription = "Backup e ajustes")
            },
            label = { Text("Ajustes") }
        )
    }
}
