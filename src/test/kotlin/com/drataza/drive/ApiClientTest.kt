/*
 * Tests ApiClient against the StandIn rule's server under Robolectric. Each test starts from
 * loggedIn, which logs in as admin with a trailing slash on the URL. The tests check how status
 * fields land in ServerStatus, that a refused call throws the server's error text, and that an
 * upload whose source fails is cancelled and leaves nothing behind.
 */
package com.drataza.drive

import java.io.File
import java.io.IOException
import java.io.InputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @get:Rule val server = StandIn()

    private fun loggedIn() = ApiClient(AppPrefs(app)).apply { login(server.url + "/", "admin", "admin") }

    @Test
    fun statusMapsTheServersFieldsOntoServerStatus() {
        server.file("docs/a.txt", "hello")
        val api = loggedIn()
        api.saveTgKeys("12345", "abcdef")
        val s = api.getStatus()
        assertEquals("admin", s.username)
        assertTrue(s.tgHasKeys)
        assertFalse(s.tgAuthorized)
        assertEquals(1, s.fileCount)
        assertEquals(5L, s.totalBytes)
        // The slash added at login does not reappear here, so the expected WebDAV URL has no
        // doubled slash.
        assertEquals(server.url + "/webdav", s.webdavUrl)
        assertEquals("vault", s.encryptionMode)
    }

    @Test
    fun refusedCallsCarryTheServersErrorText() {
        val api = loggedIn()
        // Overwriting the stored token through a new AppPrefs makes api's next call carry a token
        // the server refuses.
        AppPrefs(app).authToken = "stale"
        assertEquals("Unauthorized", assertThrows(IllegalStateException::class.java) { api.list("/") }.message)
    }

    @Test
    fun aFailedUploadIsCancelledOnTheServer() {
        val api = loggedIn()
        val broken = object : InputStream() {
            override fun read() = throw IOException("disk gone")
            override fun read(b: ByteArray, off: Int, len: Int) = throw IOException("disk gone")
        }
        assertThrows(IOException::class.java) { api.uploadChunked("/a.bin", 10, 0, null, broken) }
        assertTrue(server.log().contains("DELETE /api/upload/"))
        assertEquals(0, File(server.data, ".uploads").listFiles()?.size ?: 0)
        assertTrue(api.list("/").isEmpty())
    }
}
