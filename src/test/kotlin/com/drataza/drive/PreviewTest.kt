/*
 * Opens each kind of file from the Files tab and checks which viewer the dialog picks: a decoded
 * image, an ExoPlayer stream, a PDF downloaded to the cache, or a WebView on the preview URL.
 * Before each test, files seeds the server's data folder. Then open logs in, clicks the name and
 * returns the dialog's window, which find searches for a view type. Native graphics mode lets
 * drawn pixels be read back.
 */
package com.drataza.drive

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.ui.PlayerView
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class PreviewTest {
    @get:Rule val server = StandIn()
    @get:Rule val compose = AppComposeRule()
    /**
     * A 40×40 all-red PNG, kept as bytes so the saved copy can be compared byte for byte.
     */
    private val red = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Before fun files() {
        // Puts DownloadsProvider under MediaStore's authority, so Save writes real files under
        // DownloadsProvider.root.
        DownloadsProvider.install()
        File(server.data, "pic.png").writeBytes(red)
        // The body is plain text because the video test only reads the player's media item URI.
        server.file("clip.mp4", "not really a video")
        server.file("doc.pdf", "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
            "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n")
        server.file("readme.txt", "hello")
    }

    /** Opens [name] from the Files tab as a user would and returns the viewer's window. */
    private fun open(name: String): View {
        launchLoggedIn(server)
        compose.waitForText(name)
        compose.onNodeWithText(name).performClick()
        compose.waitForText("Close")
        // The viewer is a Dialog, so its views hang under that dialog's decor view, not the
        // activity's.
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null when none matches.
     */
    private fun <T : View> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(type) } }

    @Test
    fun anImageIsShownDecodedAndSavesAndCloses() {
        val window = open("pic.png")
        // Redraws the window on each poll until the centre pixel is red, which shows the PNG was
        // decoded and drawn.
        compose.waitUntil(15_000) {
            val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
            shot.getPixel(window.width / 2, window.height / 2) == Color.RED
        }
        compose.onNodeWithText("Save").performClick()
        val saved = File(DownloadsProvider.root, "Download/DrataZa/pic.png")
        // The saved file must be identical to the served bytes, not just present.
        compose.waitUntil(15_000) { saved.exists() && saved.readBytes().contentEquals(red) }
        compose.onNodeWithText("Close").performClick()
        // Closing is confirmed once no node with the text Close remains.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Close").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aVideoPlaysItsStreamUrlInExoPlayer() {
        val player = open("clip.mp4").find(PlayerView::class.java)!!.player!!
        val uri = player.currentMediaItem!!.localConfiguration!!.uri.toString()
        // %2F is the encoded slash of /clip.mp4, and only the prefix is checked, so later query
        // parameters may differ.
        assertTrue(uri, uri.startsWith(server.url + "/api/fs/file/stream?path=%2Fclip.mp4"))
    }

    @Test
    fun aPdfIsDownloadedForPdfRenderer() {
        open("doc.pdf")
        // Robolectric has no PDF engine: PdfRenderer gets the downloaded file and fails inside.
        compose.waitForText("Cannot open PDF", substring = true)
        // single fails unless exactly one cache file starts with preview.
        assertTrue(app.cacheDir.listFiles()!!.single { it.name.startsWith("preview") }.readText().startsWith("%PDF-1.4"))
    }

    @Test
    fun otherDocumentsLoadThePreviewUrlInAWebView() {
        val web = open("readme.txt").find(WebView::class.java)!!
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith(server.url + "/api/fs/file/preview?path=%2Freadme.txt"))
    }

    @Test
    fun aStreamUrlThatAnswers404ShowsTheError() {
        val api = ApiClient(AppPrefs(app))
        val scenario = launchLoggedIn(server)
        val entry = api.list("/").first { it.name == "pic.png" }
        // Signing comes before the delete, so the viewer gets a valid URL whose file is gone and
        // the server answers 404.
        val signed = api.signUrls(entry.path)
        File(server.data, "pic.png").delete()
        // The dialog is set as content directly because the Files tab would no longer list the
        // deleted file.
        scenario.onActivity { it.setContent { ZeroDownloadViewerDialog(entry, signed, {}, {}) } }
        compose.waitForText("Cannot load image: HTTP 404")
    }
}
