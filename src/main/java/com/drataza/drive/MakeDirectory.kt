/*
 * Creates a directory at dest by calling the API client's mkdir.
 */
package com.drataza.drive

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.makeDirectory(api: ApiClient, dest: String) { api.mkdir(dest) }
