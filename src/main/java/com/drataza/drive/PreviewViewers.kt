/*
 * Full-screen previews of a drive entry, with a dialog wrapper passing the entry, its signed URLs
 * and callbacks to a content composable. Private viewers handle video through ExoPlayer, images as
 * a bitmap with pinch zoom, PDFs as rendered pages, and documents in a WebView, each driven by one
 * URL. Loaders run in LaunchedEffect on Dispatchers.IO and write into remembered state holders,
 * and a when block shows error text, then a spinner, then content. Resources that must be freed
 * are created in remember and released from DisposableEffect.onDispose.
 */
package com.drataza.drive

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Setting usePlatformDefaultWidth to false lets the Surface's fillMaxSize cover the whole window
 * instead of the platform's default dialog width, and a back press or outside tap calls onDismiss.
 */
@Composable
fun ZeroDownloadViewerDialog(
    entry: DriveEntry,
    signed: SignedUrls,
    onSaveToDevice: () -> Unit,
    onDismiss: () -> Unit
) {
    val ext = entry.ext
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF0B1120)) {
            ZeroDownloadViewerContent(
                entry = entry,
                signed = signed,
                onSaveToDevice = onSaveToDevice,
                onDismiss = onDismiss,
                ext = ext
            )
        }
    }
}

/**
 * The entry's name with the save and close buttons, then the viewer that its extension picks:
 * video, image, PDF, or the server's preview page for anything else.
 */
@Composable
private fun ZeroDownloadViewerContent(
    entry: DriveEntry,
    signed: SignedUrls,
    onSaveToDevice: () -> Unit,
    onDismiss: () -> Unit,
    ext: String
) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(entry.name, Modifier.weight(1f), color = Color.White, maxLines = 1)
            TextButton(onClick = onSaveToDevice) { ComposableSingletonsPreviewViewersKt.saveLabel(this) }
            TextButton(onClick = onDismiss) { ComposableSingletonsPreviewViewersKt.closeLabel(this) }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (ext) {
                in SyncRule.VIDEO_EXTS -> ExoStreamPlayer(signed.streamUrl)
                in SyncRule.IMAGE_EXTS -> StreamingImageView(signed.streamUrl)
                "pdf" -> TempPdfViewer(signed.streamUrl)
                else -> DocumentWebPreview(signed.previewUrl)
            }
        }
    }
}

/** Video streamni ExoPlayer orqali ko'rsatadi. */
@Composable
private fun ExoStreamPlayer(streamUrl: String) {
    val context = LocalContext.current
    // The player is keyed on streamUrl, so a new URL builds a new player; prepare plus
    // playWhenReady starts playback as soon as media is ready.
    val exoPlayer = remember(streamUrl) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(streamUrl))
            prepare()
            playWhenReady = true
        }
    }
    // onDispose runs when the exoPlayer key changes or the viewer leaves composition, so each
    // player built above is handed to disposeExoPlayer exactly once.
    DisposableEffect(exoPlayer) {
        onDispose { disposeExoPlayer(exoPlayer) }
    }
    Column(Modifier.fillMaxSize()) {
        // The factory runs once to attach the player, and weight(1f) gives the view all the height
        // the button row leaves.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    player = exoPlayer
                    useController = true
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth()
        )
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(onClick = {
                try {
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(Uri.parse(streamUrl), "video/*")
                    }
                    context.startActivity(intent)
                } catch (_: Exception) { }
            }) { Text("Tashqi player") }
        }
    }
}

@Composable
private fun StreamingImageView(streamUrl: String) {
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val scale = remember { mutableFloatStateOf(1f) }

    // Loading restarts whenever streamUrl changes, and loadStreamBitmap fills the bitmap or error
    // holder from the IO thread.
    LaunchedEffect(streamUrl) {
        withContext(Dispatchers.IO) {
            loadStreamBitmap(streamUrl, bitmap, err)
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // An error wins over everything, a null bitmap means still loading, and only then is the
        // image drawn.
        when {
            err.value != null -> Text(err.value!!, color = Color(0xFFFCA5A5))
            bitmap.value == null -> CircularProgressIndicator()
            else -> Image(
                bitmap = bitmap.value!!.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // Only the zoom factor is used, with pan and rotation ignored; it
                        // multiplies cumulatively, so gestures of 1.5 and then 2.0 give scale 3.0,
                        // applied by graphicsLayer.
                        detectTransformGestures { _, _, zoom, _ ->
                            scale.floatValue = scale.floatValue * zoom
                        }
                    }
                    .graphicsLayer(scaleX = scale.floatValue, scaleY = scale.floatValue),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/** PDF vaqtincha faylga yuklab sahifa rasmlarida ko'rish (WebView yo'q). */
@Composable
private fun TempPdfViewer(streamUrl: String) {
    val context = LocalContext.current
    // These holders are shared between loadPdfPreview, which fills them, and disposeTempPdf, which
    // releases them.
    val tempFile = remember { mutableStateOf<File?>(null) }
    val pageCount = remember { mutableIntStateOf(0) }
    val renderer = remember { mutableStateOf<PdfRenderer?>(null) }
    val pfd = remember { mutableStateOf<ParcelFileDescriptor?>(null) }
    val err = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(streamUrl) {
        withContext(Dispatchers.IO) {
            loadPdfPreview(
                context = context,
                streamUrl = streamUrl,
                tempFile = tempFile,
                pfd = pfd,
                renderer = renderer,
                pageCount = pageCount,
                err = err
            )
        }
    }

    // Keyed on Unit, this cleanup runs once when the viewer leaves composition and reads whatever
    // file, descriptor and renderer the loader last stored.
    DisposableEffect(Unit) {
        onDispose { disposeTempPdf(renderer, pfd, tempFile) }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when {
            err.value != null -> Text(err.value!!, color = Color(0xFFFCA5A5))
            // The spinner stays until a renderer is stored, even if pageCount was set earlier.
            renderer.value == null -> CircularProgressIndicator()
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each page item gets the shared renderer holder and an index from 0 to pageCount
                // minus 1; with a count of 0 only the trailing text appears.
                items(pageCount.intValue) { idx -> TempPdfPage(renderer = renderer, index = idx) }
                // This trailing item is plain text with no click handler.
                item {
                    Text("Tashqi PDF ilovasida ochish")
                }
            }
        }
    }
}

/** Hujjat preview URL'ini WebView'da ochadi. */
@Composable
private fun DocumentWebPreview(previewUrl: String) {
    // The WebView is built only in the factory, so a later previewUrl is not loaded; JavaScript is
    // on, pinch zoom works with the on-screen buttons hidden, and the default WebViewClient keeps
    // link navigation inside the view.
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                webViewClient = WebViewClient()
                loadUrl(previewUrl)
            }
        },
        modifier = Modifier.fillMaxSize()
    )
}
