package com.drataza.drive

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Recupera gli elementi del path, oppure i risultati della ricerca se c'è una query attiva.
suspend fun fetchEntries(api: ApiClient, path: String, searchQuery: MutableState<String>): List<DriveEntry> =
    if (searchQuery.value.isNotBlank()) api.search(searchQuery.value, path) else api.list(path)

/**
 * Lists [path] (or searches under it) in [scope] and makes it the current folder. A refused token
 * (HTTP 401) calls onUnauthorized; any other failure is told through onNotify.
 */
fun reload(
    scope: CoroutineScope,
    currentPath: MutableState<String>,
    onUnauthorized: () -> Unit,
    onNotify: (String) -> Unit,
    loading: MutableState<Boolean>,
    api: ApiClient,
    searchQuery: MutableState<String>,
    entries: MutableState<List<DriveEntry>>,
    path: String,
) {
    scope.launch {
        loading.value = true
        try {
            entries.value = withContext(Dispatchers.IO) { fetchEntries(api, path, searchQuery) }
            currentPath.value = path
        } catch (e: Exception) {
            if (e.message == "Unauthorized" || e.message == "HTTP 401") onUnauthorized() else onNotify(e.message ?: "Failed to load")
        } finally {
            loading.value = false
        }
    }
}
