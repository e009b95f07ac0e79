/*
 * Tests the Ajustes tab. openTab launches a logged-in MainActivity and waits for the status line.
 * type and click act through semantics actions, and waitForToast drains the main looper until a
 * given toast appears. The UI tests cover the status card and clipboard copy, the vault cycle,
 * Telegram keys with code and 2FA, and backup plans with a download into Downloads. The last three
 * tests call BackupDownloadLauncher, backupComputePlan and VerifyTgCodeAction directly inside
 * runBlocking, passing plain MutableStates.
 */
package com.drataza.drive

import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BackupSettingsTest {
    @get:Rule val server = StandIn()
    @get:Rule val compose = AppComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun closeApp() { scenario?.close() }

    private fun openTab() {
        scenario = launchLoggedIn(server)
        compose.onNodeWithText("Ajustes").performClick()
        // Files: is matched as a substring, because the count and size follow it once status
        // arrives.
        compose.waitForText("Files: ", substring = true)
    }

    // Driven through their semantics actions: a click by position can miss while a focused field moves the layout.
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    // Toasts are posted to the main looper, which compose's wait alone does not drain.
    private fun waitForToast(text: String) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }
    /**
     * mb shl 20 is mb times 1 048 576, so bigFile("c.bin", 400) makes a 419 430 400-byte file.
     * setLength sizes the file without writing its content here.
     */
    private fun bigFile(name: String, mb: Long) = RandomAccessFile(File(server.data, name), "rw").use { it.setLength(mb shl 20) }
    /**
     * Reads the entry names of a zip saved under DownloadsProvider.root in
     * Download/DrataZa_Backups.
     */
    private fun zipNames(name: String) = ZipFile(File(DownloadsProvider.root, "Download/DrataZa_Backups/$name")).use { z -> z.entries().toList().map { it.name } }
    private fun loggedInApi() = ApiClient(AppPrefs(app)).apply { login(server.url, "admin", "admin") }

    @Test
    fun statusShowsAccountFilesAndWebDavUrlAndCopyPutsItOnTheClipboard() {
        server.file("a.txt", "hi")
        server.file("docs/b.txt", "yo")
        openTab()
        compose.waitForText("Account: admin on ${server.url}")
        // a.txt and docs/b.txt hold two bytes each, giving 2 files and 4 B.
        compose.waitForText("Files: 2 (4 B)")
        compose.waitForText("WebDAV: ${server.url}/webdav")
        compose.onNodeWithContentDescription("Copy WebDAV URL").performClick()
        waitForToast("WebDAV URL copied")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("${server.url}/webdav", clip.getItemAt(0).text.toString())
    }

    @Test
    fun vaultIsEnabledLockedRefusedUnlockedAndSwitched() {
        openTab()
        compose.waitForText("Vault: off (mode vault)")
        type("Vault passphrase", "pass1")
        click("Enable vault")
        compose.waitForText("Vault: unlocked (mode vault)")
        click("Lock vault")
        compose.waitForText("Vault: locked (mode vault)")
        // After a wrong passphrase, the assertExists right after the toast checks that the vault
        // is still locked.
        type("Vault passphrase", "wrong")
        click("Unlock vault")
        waitForToast("Wrong passphrase")
        compose.onNodeWithText("Vault: locked (mode vault)").assertExists()
        type("Vault passphrase", "pass1")
        click("Unlock vault")
        compose.waitForText("Vault: unlocked (mode vault)")
        click("Switch to all")
        compose.waitForText("Vault: unlocked (mode all)")
    }

    @Test
    fun telegramKeysCodeAnd2faConnectTheAccount() {
        openTab()
        compose.waitForText("Telegram: not set up")
        // abc is refused because apiId must be digits. Afterwards only API id is retyped, since
        // the hash field still holds f00d.
        type("API id", "abc")
        type("API hash", "f00d")
        click("Save keys")
        waitForToast("apiId must be digits and apiHash must not be empty")
        type("API id", "12345")
        click("Save keys")
        compose.waitForText("Telegram: keys saved, not connected")
        type("Phone number", "+55 11 5551234")
        click("Send code")
        compose.waitForText("Login code")
        type("Login code", "wrong")
        click("Verify code")
        waitForToast("Invalid code")
        // server.tgCode() gives the code StandIn accepts. Even a correct code leads to the 2FA
        // prompt before the account connects.
        type("Login code", server.tgCode())
        click("Verify code")
        compose.waitForText("2FA password")
        type("2FA password", "secret")
        click("Connect")
        // The expected handle comes from the phone digits: +55 11 5551234 becomes tg_55115551234.
        compose.waitForText("Telegram: connected as Telegram user (@tg_55115551234)")
    }

    @Test
    fun planShowsThePartsAtTwoSizesAndPart1DownloadsAsAZip() {
        server.file("a.txt", "alpha")
        server.file("b.txt", "beta")
        bigFile("c.bin", 400)
        DownloadsProvider.install()
        openTab()
        // At 500 MB all three files fit one part. At 100 MB the 400 MB file gets a part of its own
        // marked oversized, and a.txt plus b.txt (5 + 4 = 9 B) form Part 1.
        click("500 MB")
        click("Compute plan")
        compose.waitForText("3 files, 400 MB, 1 part(s)")
        click("100 MB")
        click("Compute plan")
        compose.waitForText("3 files, 400 MB, 2 part(s)")
        compose.onNodeWithText("Part 1: 2 files, 9 B").assertExists()
        compose.onNodeWithText("Part 2: 1 files, 400 MB (oversized)").assertExists()
        // Index 0 is Part 1's Download button. The saved name carries Part_1_of_2, and the server
        // log shows part 1 was requested with the separate policy.
        compose.onAllNodesWithText("Download")[0].performSemanticsAction(SemanticsActions.OnClick)
        waitForToast("Saved Downloads/DrataZa_Backups/DrataZa_Backup_Part_1_of_2.zip")
        assertEquals(listOf("a.txt", "b.txt"), zipNames("DrataZa_Backup_Part_1_of_2.zip"))
        assertTrue(server.log().contains("partNumber=1&oversizedPolicy=separate"))
    }

    @Test
    fun aOnePartPlanDownloadsUnderTheFullBackupName() {
        server.file("a.txt", "alpha")
        DownloadsProvider.install()
        val api = loggedInApi()
        // 100L shl 20 is 100 MB. With a single part, the launcher is expected to save under
        // DrataZa_Full_Backup.zip instead of a part name.
        val plan = api.exportPlan("/", 100L shl 20, "separate")
        val notices = mutableListOf<String>()
        // notices::add collects what the screen would otherwise show as toasts.
        runBlocking { BackupDownloadLauncher(this, api, app, mutableStateOf(null), plan, plan.parts[0], notices::add)() }
        assertEquals(listOf("Saved Downloads/DrataZa_Backups/DrataZa_Full_Backup.zip"), notices)
        assertEquals(listOf("a.txt"), zipNames("DrataZa_Full_Backup.zip"))
    }

    @Test
    fun theSplitSwitchAsksForSplitPartsElseSeparateOversizedOnes() {
        bigFile("c.bin", 150)
        val api = loggedInApi()
        // 150 MB is over the 100 MB limit. split should cut the file so that no part is oversized,
        // and separate should leave one part marked oversized.
        for ((split, policy) in listOf(true to "split", false to "separate")) {
            val plan = mutableStateOf<ExportPlan?>(null)
            // The first argument fails the test if any notice is raised.
            runBlocking { backupComputePlan({ throw AssertionError(it) }, mutableStateOf(split), api, mutableStateOf("/"), mutableLongStateOf(100L shl 20), plan) }
            assertEquals(policy, plan.value!!.oversizedPolicy)
            assertEquals(!split, plan.value!!.parts.any { it.oversized })
        }
    }

    @Test
    fun aCodeThatNeeds2faKeepsTheCodePromptAndReportsNothingYet() {
        val api = loggedInApi()
        api.saveTgKeys("12345", "f00d")
        api.sendTgCode("+55 11 5551234")
        val show2fa = mutableStateOf(false)
        val showCode = mutableStateOf(true)
        val status = mutableStateOf<ServerStatus?>(null)
        val notices = mutableListOf<String>()
        // This code leads to 2FA, so show2fa turns on while showCode stays on, and neither status
        // nor a notice is produced yet.
        runBlocking { VerifyTgCodeAction(this, notices::add, api, mutableStateOf(server.tgCode()), show2fa, showCode, status) }
        assertTrue(show2fa.value && showCode.value)
        assertNull(status.value)
        assertEquals(emptyList<String>(), notices)
    }
}
