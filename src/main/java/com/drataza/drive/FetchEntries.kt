package com.drataza.drive

import androidx.compose.runtime.MutableState

// Recupera gli elementi del path, oppure i risultati della ricerca se c'è una query attiva.
private suspend fun fetchEntries(api: ApiClient, path: String, searchQuery: MutableState<String>): List<DriveEntry> =
    if (searchQuery.value.isNotBlank()) api.search(searchQuery.value, path) else api.list(path)
