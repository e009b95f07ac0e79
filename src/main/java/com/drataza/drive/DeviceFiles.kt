/*
 * The device's side of uploads and downloads: a short notice to the user, the name, size and MIME
 * type of a picked or shared file, and a download streamed into the public Downloads folder.
 */
package com.drataza.drive

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.widget.Toast
import java.io.File

/** Shows [message] in a short Toast on the main thread. */
fun notify(context: Context, message: String) {
    Handler(Looper.getMainLooper()).post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
}

/** Display name, size in bytes and MIME type of a content URI. */
fun queryFileMeta(context: Context, uri: Uri): Triple<String, Long, String?> {
    var name = uri.lastPathSegment ?: "file"
    var size = 0L
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
        if (c.moveToFirst()) {
            if (!c.isNull(0)) name = c.getString(0)
            if (!c.isNull(1)) size = c.getLong(1)
        }
    }
    return Triple(name, size, context.contentResolver.getType(uri))
}

/** Streams [url] into Downloads/[subDir]/[displayName]: through MediaStore from Android 10, as a plain file before. */
fun downloadUrlToDownloads(
    context: Context,
    api: ApiClient,
    url: String,
    displayName: String,
    subDir: String,
    mime: String,
    onProgress: (Long, Long) -> Unit,
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, displayName)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$subDir")
        }
        val resolver = context.contentResolver
        val item = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("Cannot create $displayName in Downloads")
        resolver.openOutputStream(item)!!.use { api.downloadUrlToStream(url, it, onProgress) }
    } else {
        @Suppress("DEPRECATION")
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), subDir).apply { mkdirs() }
        File(dir, displayName).outputStream().use { api.downloadUrlToStream(url, it, onProgress) }
    }
}
