/*
 * Deletes the entry's path through the api and catches nothing, so any exception reaches the
 * caller.
 */
package com.drataza.drive

suspend fun deleteEntryWork(api: ApiClient, entry: DriveEntry) {
    api.delete(entry.path)
}
