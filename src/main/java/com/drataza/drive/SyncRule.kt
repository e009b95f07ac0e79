/*
 * Describes one folder-sync rule, which pairs a local tree URI with a remote folder and picks
 * files by their extension. Built-in extension groups are switched on per rule, and
 * customExtensions adds more. matchesFileName decides whether a single file name is included, and
 * summaryTypes builds a short label listing the enabled types. Rules are stored as one JSON array
 * string. Parsing fills any missing key with a default and returns an empty list if the input is
 * malformed.
 */
package com.drataza.drive

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

data class SyncRule(
    val id: String,
    val name: String,
    val treeUri: String,
    val remoteFolder: String,
    val enabled: Boolean = true,
    val includeSubfolders: Boolean = true,
    val syncImages: Boolean = true,
    val syncVideos: Boolean = false,
    val syncDocs: Boolean = false,
    val syncAudio: Boolean = false,
    val syncArchives: Boolean = false,
    val customExtensions: String = "" // extensions separated by ',', ';' or ' '
) {
    /**
     * Only the text after the last dot counts, compared case-insensitively, so "IMG.JPG" gives
     * "jpg" and "a.tar.gz" gives "gz". A name with no dot, or one ending in a dot, never matches.
     * Custom extensions are checked before the toggles and match even when every toggle is off.
     */
    fun matchesFileName(fileName: String): Boolean {
        val ext = fileName.substringAfterLast('.', "").lowercase(Locale.US)
        if (ext.isBlank()) return false
        // The custom list is parsed again on every call. For example, ".PDF;; txt" becomes {"pdf",
        // "txt"}, because repeated separators leave empty tokens that the filter drops.
        val custom = customExtensions.split(',', ';', ' ').map { it.trim().trimStart('.').lowercase(Locale.US) }.filter { it.isNotBlank() }.toSet()
        if (custom.contains(ext)) return true
        if (syncImages && ext in IMAGE_EXTS) return true
        if (syncVideos && ext in VIDEO_EXTS) return true
        if (syncDocs && ext in DOC_EXTS) return true
        if (syncAudio && ext in AUDIO_EXTS) return true
        if (syncArchives && ext in ARCHIVE_EXTS) return true
        return false
    }

    fun summaryTypes(): String {
        val parts = mutableListOf<String>()
        if (syncImages) parts += "Images"
        if (syncVideos) parts += "Videos"
        if (syncDocs) parts += "Docs"
        if (syncAudio) parts += "Audio"
        if (syncArchives) parts += "Archives"
        // The custom string is shown exactly as the user typed it, not in its normalized form.
        if (customExtensions.isNotBlank()) parts += "Custom($customExtensions)"
        return if (parts.isEmpty()) "None" else parts.joinToString(", ")
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("treeUri", treeUri)
        put("remoteFolder", remoteFolder)
        put("enabled", enabled)
        put("includeSubfolders", includeSubfolders)
        put("syncImages", syncImages)
        put("syncVideos", syncVideos)
        put("syncDocs", syncDocs)
        put("syncAudio", syncAudio)
        put("syncArchives", syncArchives)
        put("customExtensions", customExtensions)
    }

    companion object {
        val IMAGE_EXTS = setOf("jpg", "jpeg", "png", "webp", "heic", "heif", "gif", "bmp", "dng", "raw", "avif")
        val VIDEO_EXTS = setOf("mp4", "mkv", "mov", "webm", "avi", "3gp", "m4v", "ts")
        val DOC_EXTS = setOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "csv", "md", "epub", "json")
        val AUDIO_EXTS = setOf("mp3", "m4a", "aac", "flac", "wav", "ogg", "opus")
        val ARCHIVE_EXTS = setOf("zip", "rar", "7z", "tar", "gz", "apk")

        /**
         * Missing keys take the same defaults as the constructor, and a missing name or
         * remoteFolder gets a fixed label. A missing id or treeUri becomes an empty string.
         */
        fun fromJson(o: JSONObject): SyncRule = SyncRule(
            id = o.optString("id"),
            name = o.optString("name", "Folder Sync"),
            treeUri = o.optString("treeUri"),
            remoteFolder = o.optString("remoteFolder", "/PhoneBackup"),
            enabled = o.optBoolean("enabled", true),
            includeSubfolders = o.optBoolean("includeSubfolders", true),
            syncImages = o.optBoolean("syncImages", true),
            syncVideos = o.optBoolean("syncVideos", false),
            syncDocs = o.optBoolean("syncDocs", false),
            syncAudio = o.optBoolean("syncAudio", false),
            syncArchives = o.optBoolean("syncArchives", false),
            customExtensions = o.optString("customExtensions", "")
        )

        fun listFromJson(raw: String): List<SyncRule> {
            // A blank input, or any parse failure, returns an empty list. One bad element
            // therefore throws away every rule in the array.
            if (raw.isBlank()) return emptyList()
            return try {
                val arr = JSONArray(raw)
                buildList {
                    for (i in 0 until arr.length()) add(fromJson(arr.getJSONObject(i)))
                }
            } catch (_: Exception) {
                emptyList()
            }
        }

        /**
         * Writes the same keys that fromJson reads, so the result can be passed back through
         * listFromJson.
         */
        fun listToJson(rules: List<SyncRule>): String {
            val arr = JSONArray()
            rules.forEach { arr.put(it.toJson()) }
            return arr.toString()
        }
    }
}
