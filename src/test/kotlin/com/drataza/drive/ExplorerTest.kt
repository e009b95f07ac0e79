/*
 * Checks the file explorer against StandIn's data folder. Before each test, files seeds
 * docs/alpha.txt, docs/beta.txt, docs/inner/gamma.txt and note.txt, and installs DownloadsProvider
 * and HostDocuments. start launches a logged-in MainActivity, optionally with a given intent, and
 * waits for the docs entry. The tests navigate, search, create, move, delete, save, and upload
 * through both the picker and a share intent. The last test checks that an expired token leads
 * back to login.
 */
package com.drataza.drive

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExplorerTest {
    @get:Rule val server = StandIn()
    @get:Rule val compose = AppComposeRule()

    @Before fun files() {
        DownloadsProvider.install()
        HostDocuments.install()
        server.file("docs/alpha.txt", "alpha")
        server.file("docs/beta.txt", "beta!")
        server.file("docs/inner/gamma.txt", "gamma")
        server.file("note.txt", "note")
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Clicks the button with this content description inside the row that shows name, so Edit on
     * note.txt is not confused with Edit on another row.
     */
    private fun entryButton(name: String, button: String) =
        compose.onNode(hasContentDescription(button) and hasAnyAncestor(hasText(name))).performClick()
    /**
     * Waits up to 15 000 ms until no node shows text.
     */
    private fun waitGone(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /** A document another app offers, with [text] in it. */
    private fun document(name: String, text: String) = File(DownloadsProvider.root, "docs/$name").apply { parentFile!!.mkdirs(); writeText(text) }
    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) = launchLoggedIn(server, intent).also { compose.waitForText("docs") }

    @Test
    fun opensASubFolderAndGoesBackUp() {
        start()
        click("docs")
        compose.waitForText("inner")
        compose.waitForText("alpha.txt")
        click("inner")
        compose.waitForText("gamma.txt")
        compose.onNodeWithContentDescription("Up").performClick()
        compose.waitForText("beta.txt")
    }

    @Test
    fun searchFindsAFileByPartOfItsName() {
        start()
        click("docs")
        compose.waitForText("beta.txt")
        // Typing ALP in capitals and expecting alpha.txt means the search is expected to ignore
        // case.
        compose.onNodeWithText("Search").performTextInput("ALP")
        compose.onNodeWithContentDescription("Search", useUnmergedTree = true).performClick()
        waitGone("beta.txt")
        compose.waitForText("alpha.txt")
    }

    @Test
    fun newFolderCleansItsNameAndABlankOneSendsNothing() {
        start()
        compose.onNodeWithContentDescription("New folder").performClick()
        // A name of " / " is expected to clean to nothing, so no mkdir request reaches the server.
        // "Re/ports " then becomes Reports, with the slash and trailing space dropped.
        compose.onNodeWithText("Name").performTextInput(" / ")
        click("Create")
        compose.waitForIdle()
        assertFalse(server.log().contains("/api/fs/mkdir"))
        compose.onNodeWithText("Name").performTextReplacement("Re/ports ")
        click("Create")
        compose.waitForText("Reports")
        assertTrue(File(server.data, "Reports").isDirectory)
    }

    @Test
    fun movesAFileToATypedPathAndDeletesAnother() {
        start()
        entryButton("note.txt", "Edit")
        click("Move")
        // The move field starts with the current path /note.txt and is replaced with the full
        // target path.
        compose.onNodeWithText("/note.txt").performTextReplacement("/docs/note.txt")
        click("Move")
        // note.txt vanishes from the root listing once it moves into docs.
        waitGone("note.txt")
        assertEquals("note", File(server.data, "docs/note.txt").readText())
        click("docs")
        compose.waitForText("alpha.txt")
        entryButton("alpha.txt", "Edit")
        click("Delete")
        waitGone("alpha.txt")
        assertFalse(File(server.data, "docs/alpha.txt").exists())
    }

    @Test
    fun savesAFileIntoDownloads() {
        start()
        // Pressing More alone is expected to save the file into Download/DrataZa. The wait ends
        // once the saved copy holds note.
        entryButton("note.txt", "More")
        val saved = File(DownloadsProvider.root, "Download/DrataZa/note.txt")
        compose.waitUntil(15_000) { saved.exists() && saved.readText() == "note" }
    }

    @Test
    fun uploadsPickedFilesIntoTheCurrentFolder() {
        // The activity is captured through onActivity, so the picker request it starts can be read
        // from its shadow.
        val activity = start().let { s -> var a: Activity? = null; s.onActivity { a = it }; a!! }
        click("docs")
        compose.waitForText("alpha.txt")
        compose.onNodeWithContentDescription("Upload").performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The two documents written under DownloadsProvider.root become the picker's result.
        val picked = HostDocuments.picked(listOf(document("p1.txt", "one"), document("p2.txt", "two!")))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked)
        compose.waitForText("p1.txt")
        compose.waitForText("p2.txt")
        assertEquals("two!", File(server.data, "docs/p2.txt").readText())
    }

    @Test
    fun sharedFilesUploadIntoTheTypedFolder() {
        start(HostDocuments.share(app, listOf(document("s1.txt", "s1"), document("s2.txt", "s2"))))
        compose.waitForText("2 shared file(s)")
        // The spaces and slashes around inbox/sub are expected to be trimmed, and the missing
        // folders created.
        compose.onNodeWithText("Target folder").performTextReplacement(" inbox/sub/ ")
        click("Upload")
        waitGone("2 shared file(s)")
        assertEquals("s2", File(server.data, "inbox/sub/s2.txt").readText())
        assertTrue(File(server.data, "inbox/sub/s1.txt").exists())
    }

    @Test
    fun anExpiredTokenReturnsToLogin() {
        // Stores a URL and a token the server refuses. After launchApp, the app is expected to
        // show Log in and clear the token, so getToken returns null.
        AppPrefs(app).apply { serverUrl = server.url; authToken = "expired" }
        launchApp()
        compose.waitForText("Log in")
        assertEquals(null, AppPrefs(app).getToken())
    }
}
