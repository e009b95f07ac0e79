/*
 * Drives the Sincronização tab end to end. addRule picks a Camera folder tree through the shadowed
 * document picker and saves a rule for /Backup. syncNow clicks Sync now and then meets the
 * constraints of the enqueued one-off work through WorkManager's test driver, so the sync actually
 * runs. The UI tests cover uploads, skipping, reset, a disabled rule and the periodic work's
 * settings, while the last three call SyncRule and SyncLedgerDb directly. scenario is closed after
 * each test.
 */
package com.drataza.drive

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoSyncTest {
    @get:Rule val server = StandIn()
    @get:Rule val compose = AppComposeRule()
    /**
     * camera is a real folder under filesDir. tree is the document-tree URI that HostDocuments
     * gives for it, which the test compares with the saved rule.
     */
    private val camera get() = File(app.filesDir, "Camera")
    private val tree get() = HostDocuments.tree(camera)
    private val wm get() = WorkManager.getInstance(app)
    private var scenario: ActivityScenario<MainActivity>? = null

    // Ends the tab's observer before Robolectric resets the main looper.
    @After fun closeApp() { scenario?.close() }

    /** Picks the tree Camera {a.jpg, b.pdf, c.mp3, sub/d.jpg} and saves it for /Backup with images and docs. */
    private fun addRule() {
        // parentFile!!.mkdirs() creates Camera and Camera/sub before each write. Each file's text
        // is its own relative name, so content checks can tell the files apart.
        for (n in listOf("a.jpg", "b.pdf", "c.mp3", "sub/d.jpg")) File(camera, n).apply { parentFile!!.mkdirs(); writeText(n) }
        HostDocuments.install()
        scenario = launchLoggedIn(server)
        compose.onNodeWithText("Sincronização").performClick()
        compose.onNodeWithText("Add folder").performClick()
        scenario!!.onActivity {
            // The picker intent is checked to be ACTION_OPEN_DOCUMENT_TREE, and then a RESULT_OK
            // carrying the Camera tree is fed back to the activity.
            val picker = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
            shadowOf(it).receiveResult(picker, Activity.RESULT_OK, HostDocuments.pickedTree(camera))
        }
        compose.waitForText("Camera")
        compose.onNodeWithText("Remote folder").performTextReplacement("/Backup")
        // Only Docs is switched on, yet the saved rule is expected to read Images, Docs, so Images
        // starts on.
        switchOf("Docs").performScrollTo().performClick()
        compose.onNodeWithText("Save rule").performScrollTo().performClick()
        compose.waitForText("Images, Docs")
    }

    /** The switch after the text [label] in its row. */
    private fun switchOf(label: String) = compose.onNode(isToggleable() and SemanticsMatcher(label) { n ->
        val row = n.parent!!.children
        // This matches a toggleable node whose previous sibling in the parent's children carries
        // exactly label. If the node is missing, indexOfFirst gives -1, the index becomes -2, and
        // getOrNull turns that into no match.
        row.getOrNull(row.indexOfFirst { it.id == n.id } - 1)?.config?.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true
    })

    private fun syncNow(summary: String) {
        compose.onNodeWithText("Sync now").performScrollTo().performClick()
        // single expects exactly one ENQUEUED run of the one-off unique work. setAllConstraintsMet
        // then lets the test driver start it.
        val run = wm.getWorkInfosForUniqueWork("drataza_folder_sync_now").get().single { it.state == WorkInfo.State.ENQUEUED }
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(run.id)
        compose.waitForText("Last sync: $summary")
    }

    /**
     * The periodic work has its own unique name, separate from the Sync now work.
     */
    private fun periodic() = wm.getWorkInfosForUniqueWork("drataza_folder_sync").get().single()

    @Test
    fun savedRuleKeepsTheTreeGrantAndSyncNowUploadsItsMatchingFilesOnce() {
        addRule()
        assertEquals(tree.toString(), AppPrefs(app).syncRules.single().treeUri)
        assertTrue(app.contentResolver.persistedUriPermissions.single { it.uri == tree }.isReadPermission)
        assertEquals(WorkInfo.State.ENQUEUED, periodic().state)
        syncNow("Synced: 3 uploaded, 0 unchanged")
        val backup = File(server.data, "Backup")
        // c.mp3 is absent because the rule syncs images and docs. sub/d.jpg shows that the walk
        // descends into subfolders and keeps the relative path.
        assertEquals(listOf("a.jpg", "b.pdf", "sub/d.jpg"), backup.walk().filter { it.isFile }.map { it.relativeTo(backup).path }.sorted().toList())
        assertEquals("sub/d.jpg", File(backup, "sub/d.jpg").readText())
        compose.waitForText("3 file(s) synced")
        // The second run finds all three files recorded, so nothing is uploaded.
        syncNow("Synced: 0 uploaded, 3 unchanged")
    }

    @Test
    fun aFileAlreadyOnTheServerWithTheSameSizeIsOnlyRecorded() {
        addRule()
        // The server copy has the same five-byte length as a.jpg but different text. The 1
        // unchanged count and the kept A.JPG text show that a size match alone marks the file as
        // present.
        server.file("Backup/a.jpg", "A.JPG")
        syncNow("Synced: 2 uploaded, 1 unchanged")
        assertEquals("A.JPG", File(server.data, "Backup/a.jpg").readText())
        compose.waitForText("3 file(s) synced")
    }

    @Test
    fun resetMakesTheNextRunUploadAgain() {
        addRule()
        syncNow("Synced: 3 uploaded, 0 unchanged")
        compose.onNodeWithText("Reset").performScrollTo().performClick()
        compose.waitForText("0 file(s) synced")
        syncNow("Synced: 3 uploaded, 0 unchanged")
    }

    @Test
    fun aSwitchedOffRuleIsSkippedAndCancelsThePeriodicSync() {
        addRule()
        // The rule's own enable switch sits after the Camera text in its row.
        switchOf("Camera").performScrollTo().performClick()
        compose.waitForIdle()
        assertFalse(AppPrefs(app).syncRules.single().enabled)
        // With the only rule disabled, the periodic work is cancelled, Sync now reports no active
        // rules, and no Backup folder is created.
        assertEquals(WorkInfo.State.CANCELLED, periodic().state)
        syncNow("No active folder sync rules")
        assertFalse(File(server.data, "Backup").exists())
    }

    @Test
    fun settingsAreStoredAndApplyToThePeriodicSync() {
        addRule()
        compose.onNodeWithText("Interval (minutes)").performScrollTo().performTextReplacement("30")
        switchOf("Wi-Fi only").performScrollTo().performClick()
        switchOf("Charging only").performScrollTo().performClick()
        compose.waitForIdle()
        val work = periodic()
        // 30 minutes is 1 800 000 ms.
        assertEquals(30 * 60_000L, work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        assertTrue(work.constraints.requiresCharging())
    }

    @Test
    fun ruleMatchingTakesTheCustomListBeforeTheToggles() {
        // With .PDF;; txt, the test expects case and a leading dot to be ignored and empty items
        // between separators to be dropped. pdf with no dot and a. with an empty extension are
        // expected not to match.
        val custom = SyncRule("r", "n", "t", "/", syncImages = false, customExtensions = ".PDF;; txt")::matchesFileName
        assertTrue(custom("x.pdf") && custom("N.TXT"))
        assertFalse(custom("a.jpg") || custom("pdf") || custom("a."))
        // With only syncArchives set, IMG.JPG still matches, so images are expected to be on by
        // default and case is ignored.
        val archives = SyncRule("r", "n", "t", "/", syncArchives = true)::matchesFileName
        assertTrue(archives("a.tar.gz") && archives("IMG.JPG"))
        assertFalse(archives("a.mp3"))
    }

    @Test
    fun badRuleJsonGivesNoRules() {
        // Malformed JSON gives an empty list. One item that is not an object rejects the whole
        // list. An empty object gets the default remote folder /PhoneBackup.
        assertEquals(emptyList<SyncRule>(), SyncRule.listFromJson("{oops"))
        assertEquals(emptyList<SyncRule>(), SyncRule.listFromJson("""[{"id": "1"}, 2]"""))
        assertEquals("/PhoneBackup", SyncRule.listFromJson("[{}]").single().remoteFolder)
    }

    @Test
    fun ledgerCountsAFileSyncedOnlyWhileSizeAndTimeMatch() {
        val db = SyncLedgerDb(app)
        db.markSynced("r", "a.jpg", 100, 5)
        assertTrue(db.isSynced("r", "a.jpg", 100, 5))
        // A record is keyed by rule id and path. A change in size or in time, or a different rule
        // id, counts as not synced.
        assertFalse(db.isSynced("r", "a.jpg", 120, 5) || db.isSynced("r", "a.jpg", 100, 6) || db.isSynced("q", "a.jpg", 100, 5))
    }
}
