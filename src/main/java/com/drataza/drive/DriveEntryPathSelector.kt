/*
 * Stateless singleton function that maps a DriveEntry to its path string.
 */
package com.drataza.drive

internal object DriveEntryPathSelector : (DriveEntry) -> String {
    override fun invoke(entry: DriveEntry): String {
        return entry.path
    }
}
