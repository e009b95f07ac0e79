/*
 * Formats byte counts for display.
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
