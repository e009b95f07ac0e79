/*
 * Wraps the main UI in a full-screen surface and hands the activity, preferences and API client
 * unchanged to MainActivityContent.
 */
package com.drataza.drive

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Root content set by [MainActivity.onCreate]: a full-screen surface in the theme's background color. */
internal class MainActivityOnCreateContent(
    private val activity: MainActivity,
    private val prefs: AppPrefs,
    private val api: ApiClient,
) {
    /**
     * Being an operator invoke, the composable runs when the instance itself is called like a
     * function.
     */
    @Composable
    operator fun invoke() {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            MainActivityContent(activity = activity, prefs = prefs, api = api)
        }
    }
}
