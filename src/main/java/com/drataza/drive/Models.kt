/*
 * The drive's entries and export plans as the server describes them, and byte counts formatted for
 * display.
 */
package com.drataza.drive

import java.util.Locale

fun formatBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    else -> {
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes.toDouble(); var i = -1
        // Divides until below 1024 or at TB: 1536 gives 1.5 KB, 150000 gives 146 KB.
        while (value >= 1024 && i < units.size - 1) { value /= 1024; i++ }
        String.format(Locale.US, if (value >= 100) "%.0f %s" else "%.1f %s", value, units[i])
    }
}

/** One file or folder on the drive; [ext] is the lower-case text after the name's last dot. */
data class DriveEntry(
    val path: String,
    val name: String,
    val type: String,
    val size: Long,
    val mime: String,
    val encrypted: Boolean,
    val mtime: Long,
) {
    val isDir: Boolean get() = type == "dir"
    val ext: String get() = name.substringAfterLast('.', "").lowercase(Locale.US)
}

data class ExportPart(val partNumber: Int, val fileCount: Int, val totalBytes: Long, val oversized: Boolean)

data class ExportPlan(
    val rootPath: String,
    val maxPartBytes: Long,
    val oversizedPolicy: String,
    val totalFiles: Int,
    val totalBytes: Long,
    val partCount: Int,
    val parts: List<ExportPart>,
)
