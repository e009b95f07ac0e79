/*
 * Drives the login form through Compose against the local server that StandIn runs with user admin
 * and password admin, then checks what AppPrefs keeps and what reached the server's log. Each test
 * goes through logIn, which launches the app and fills every field, so the outcome depends only on
 * the password given.
 */
package com.drataza.drive

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val server = StandIn()
    @get:Rule val compose = AppComposeRule()

    private fun logIn(password: String) {
        launchApp()
        // A trailing slash is typed here, yet the first test expects AppPrefs to keep server.url
        // without it.
        compose.onNodeWithText("Server URL").performTextReplacement(server.url + "/")
        compose.onNodeWithText("Username").performTextInput("admin")
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Log in").performClick()
    }

    @Test
    fun rightPasswordShowsTheTabsAndLogoutReturnsToLogin() {
        logIn("admin")
        compose.waitForText("Arquivos")
        assertEquals(server.url, AppPrefs(app).serverUrl)
        compose.onNodeWithText("Ajustes").performClick()
        compose.waitForText("Log out")
        compose.onNodeWithText("Log out").performScrollTo().performClick()
        compose.waitForText("Log in")
        assertNull(AppPrefs(app).getToken())
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        logIn("nope")
        compose.waitForText("Invalid username or password")
        assertNull(AppPrefs(app).getToken())
    }

    @Test
    fun blankFieldSendsNothing() {
        logIn("")
        compose.waitForText("Enter the server URL, username and password")
        // Reading the server's log shows that the empty password stopped the form before any login
        // request was sent.
        assertFalse(server.log().contains("/api/auth/login"))
    }
}
