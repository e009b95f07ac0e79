/*
 * What the viewers in PreviewViewers.kt run outside composition: fetching a signed URL into a
 * bitmap or a temporary PDF, rendering one PDF page, and releasing the player, the renderer, its
 * descriptor and the temporary file.
 */
package com.drataza.drive

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

fun disposeExoPlayer(exoPlayer: ExoPlayer) {
    exoPlayer.release()
}

/** Opens [url], failing with the HTTP status when the server refuses it. */
private fun openSigned(url: String): InputStream {
    val conn = URL(url).openConnection() as HttpURLConnection
    if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode}")
    return conn.inputStream
}

/** Decodes the image at [streamUrl] into [bitmap], or sets [err]. */
fun loadStreamBitmap(streamUrl: String, bitmap: MutableState<Bitmap?>, err: MutableState<String?>) {
    try {
        bitmap.value = openSigned(streamUrl).use { BitmapFactory.decodeStream(it) } ?: throw IllegalStateException("not an image")
    } catch (e: Exception) {
        err.value = "Cannot load image: ${e.message}"
    }
}

/**
 * Downloads the PDF at [streamUrl] into a temporary file in the cache and opens it with
 * PdfRenderer; pageCount is set before the renderer, whose arrival shows the pages.
 */
fun loadPdfPreview(
    context: Context,
    streamUrl: String,
    tempFile: MutableState<File?>,
    pfd: MutableState<ParcelFileDescriptor?>,
    renderer: MutableState<PdfRenderer?>,
    pageCount: MutableIntState,
    err: MutableState<String?>,
) {
    try {
        val file = File.createTempFile("preview", ".pdf", context.cacheDir)
        tempFile.value = file
        openSigned(streamUrl).use { input -> file.outputStream().use { input.copyTo(it) } }
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        pfd.value = descriptor
        val pdf = PdfRenderer(descriptor)
        pageCount.intValue = pdf.pageCount
        renderer.value = pdf
    } catch (e: Throwable) {
        // Throwable: a host without a PDF engine fails inside PdfRenderer with an Error.
        err.value = "Cannot open PDF: ${e.message}"
    }
}

fun disposeTempPdf(renderer: MutableState<PdfRenderer?>, pfd: MutableState<ParcelFileDescriptor?>, tempFile: MutableState<File?>) {
    renderer.value?.close()
    pfd.value?.close()
    tempFile.value?.delete()
}

/** Renders page [index] into a bitmap at twice its size and shows it across the width. */
@Composable
fun TempPdfPage(renderer: MutableState<PdfRenderer?>, index: Int) {
    val pdf = renderer.value ?: return
    val page = remember(pdf, index) {
        synchronized(pdf) {
            pdf.openPage(index).use { p ->
                Bitmap.createBitmap(p.width * 2, p.height * 2, Bitmap.Config.ARGB_8888).also {
                    it.eraseColor(Color.WHITE)
                    p.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        }
    }
    Image(page.asImageBitmap(), contentDescription = "Page ${index + 1}", modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
}
