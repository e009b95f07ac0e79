/*
 * Hosts the app's only screen. On creation it reads any shared file URIs from the launching
 * intent, builds the preferences and API client, schedules periodic sync and sets the Compose
 * content. Shared URIs are kept in a Compose state field that both onCreate and onNewIntent write,
 * so a share that arrives while the activity is running recomposes the files tab with the new
 * list. The composable shows login until a token exists, then a scaffold whose bottom-bar index
 * picks one of three tabs. Both logout actions clear the session and reset the login flag, which
 * returns the UI to login.
 */
package com.drataza.drive

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

class MainActivity : ComponentActivity() {

    // Estado compartilhado para recepcao de Share Intent (compartilhado entre onCreate e onNewIntent)
    internal val sharedUrisState = mutableStateOf<List<Uri>>(emptyList())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Processa Share Intent (ACTION_SEND / ACTION_SEND_MULTIPLE) vindo de outros apps
        extractSharedUris(intent)
        val prefs = AppPrefs(applicationContext)
        // The API client is built from the same prefs instance, and both objects are created once
        // here and passed down to every screen.
        val api = ApiClient(prefs)

        // Agenda sync periodico assim que o app inicia
        SyncScheduler.schedulePeriodic(applicationContext)

        setContent {
            MaterialTheme(
                colorScheme = DrataZaColors,
                content = {
                    MainActivityOnCreateContent(this@MainActivity, prefs, api)()
                }
            )
        }
    }

    /**
     * Runs when an intent reaches the existing instance instead of creating a new one. Writing to
     * the same state object lets the UI that is already composed pick up the new URIs.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        extractSharedUris(intent)
    }

    /**
     * Reads EXTRA_STREAM as a single URI for ACTION_SEND or as a list for ACTION_SEND_MULTIPLE.
     * Any other action, a null intent or a missing extra leaves the state unchanged.
     */
    private fun extractSharedUris(intent: Intent?) {
        if (intent == null) return
        val uris = mutableListOf<Uri>()
        when (intent.action) {
            Intent.ACTION_SEND -> {
                // On API 33 (TIRAMISU) and later the typed overload is used. Older versions fall
                // back to the deprecated untyped call.
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                uri?.let { uris.add(it) }
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                list?.let { uris.addAll(it) }
            }
        }
        // Only a non-empty result replaces the state, so an unrelated intent keeps the previous
        // list.
        if (uris.isNotEmpty()) sharedUrisState.value = uris
    }

    @Composable
    internal fun DrataZaContent(
        activity: MainActivity,
        prefs: AppPrefs,
        api: ApiClient
    ) {
        // Estado: verifica se ha token salvo ao iniciar
        val isLoggedIn = remember { mutableStateOf(prefs.getToken() != null) }
        // Aba selecionada na barra de navegacao
        val selectedTab = remember { mutableIntStateOf(0) }

        if (!isLoggedIn.value) {
            // Tela de login
            LoginScreen(
                api = api,
                prefs = prefs,
                onLoginSuccess = {
                    isLoggedIn.value = true
                }
            )
        } else {
            // Tela principal com navegacao por abas e suporte a Share Intent
            Scaffold(
                bottomBar = { NavigationBarHost(selectedTab) }
            ) { padding ->
                // Indexes 0, 1 and 2 match the three items in NavigationBarHost.
                MainActivityTabsContent(api, activity, prefs, selectedTab, isLoggedIn)(padding)
            }
        }
    }
}

/** The activity's content below the theme: login, or the tabs once a token exists. */
@Composable
internal fun MainActivityContent(activity: MainActivity, prefs: AppPrefs, api: ApiClient) {
    activity.DrataZaContent(activity = activity, prefs = prefs, api = api)
}
