/*
 * Stand-ins for the parts of the Android host that Robolectric lacks, shared by the launcher
 * (StartApp) and the tests: the device's MediaStore Downloads, and the documents that the system's
 * document picker and share sheet hand to the app. Both keep the bytes in real files.
 */
package com.drataza.drive

import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.MediaStore
import java.io.File
import java.net.URLConnection
import java.nio.file.Files
import org.robolectric.Robolectric

/** Stands for the device's MediaStore Downloads: an inserted download lands at [root]/RELATIVE_PATH/DISPLAY_NAME. */
class DownloadsProvider : ContentProvider() {
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.Builder().scheme("content").authority(uri.authority)
        .path(File(root, values!!.getAsString(MediaStore.Downloads.RELATIVE_PATH) + "/" + values.getAsString(MediaStore.Downloads.DISPLAY_NAME)).path).build()
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!).apply { parentFile!!.mkdirs() }, ParcelFileDescriptor.parseMode(mode))
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        var root: File = Files.createTempDirectory("downloads").toFile()
        fun install() { Robolectric.setupContentProvider(DownloadsProvider::class.java, MediaStore.AUTHORITY) }
    }
}

/**
 * Stands for the documents that the document picker and the share sheet hand out: a document id is
 * the path of a real file or folder, served with its name, size, type and bytes, and a picked tree
 * answers DocumentFile's queries for its documents and their children.
 */
class HostDocuments : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
        val columns = p ?: arrayOf(Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE)
        val file = File(DocumentsContract.getDocumentId(uri))
        return MatrixCursor(columns).apply {
            for (c in if (uri.lastPathSegment == "children") file.listFiles()!!.sorted() else listOf(file)) addRow(columns.map {
                when (it) {
                    Document.COLUMN_DOCUMENT_ID -> c.path
                    Document.COLUMN_DISPLAY_NAME -> c.name
                    Document.COLUMN_MIME_TYPE -> type(c)
                    Document.COLUMN_SIZE -> c.length()
                    Document.COLUMN_LAST_MODIFIED -> c.lastModified()
                    else -> null
                }
            })
        }
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = type(File(DocumentsContract.getDocumentId(uri)))
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.drataza.drive.host.documents"
        fun install() { Robolectric.setupContentProvider(HostDocuments::class.java, AUTHORITY) }
        fun type(file: File) = if (file.isDirectory) Document.MIME_TYPE_DIR else URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        fun uri(file: File): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, file.absolutePath)
        fun tree(dir: File): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.absolutePath)

        /** What the document picker hands back for [files] (ACTION_OPEN_DOCUMENT). */
        fun picked(files: List<File>) = Intent().apply {
            clipData = ClipData.newRawUri("", uri(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(uri(it))) } }
        }

        /** What the document picker hands back for the folder [dir] (ACTION_OPEN_DOCUMENT_TREE). */
        fun pickedTree(dir: File): Intent = Intent().setData(tree(dir))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)

        /** What the share sheet starts MainActivity with for [files]: ACTION_SEND for one, ACTION_SEND_MULTIPLE for more. */
        fun share(context: Context, files: List<File>): Intent = Intent(context, MainActivity::class.java).apply {
            if (files.size == 1) setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri(files[0]))
            else setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map(::uri)))
        }
    }
}
