/*
 * Asks for the server URL, user name and password and logs in off the main thread. ApiClient.login
 * keeps the URL, user name and token in AppPrefs; a blank field or the server's refusal is shown
 * under the button.
 */
package com.drataza.drive

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each field starts from what prefs holds: the server URL and user name are prefilled, and the
 * password always starts empty. onLoginSuccess is called only when api.login returns without
 * throwing. The caller decides what to show after that.
 */
@Composable
fun LoginScreen(api: ApiClient, prefs: AppPrefs, onLoginSuccess: () -> Unit) {
    // Plain remember keeps these values across recompositions, but not across a configuration
    // change that recreates the composition.
    val serverUrl = remember { mutableStateOf(prefs.serverUrl) }
    val username = remember { mutableStateOf(prefs.username) }
    val password = remember { mutableStateOf("") }
    // error holds the text shown under the button. Null hides it, and each valid tap clears it
    // before a new attempt.
    val error = remember { mutableStateOf<String?>(null) }
    // busy disables the button and shows the spinner while a login runs, so a second tap cannot
    // start a second login on top of the first.
    val busy = remember { mutableStateOf(false) }
    // The scope belongs to this composable and is cancelled when LoginScreen leaves the
    // composition.
    val scope = rememberCoroutineScope()

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("DrataZa Drive", style = MaterialTheme.typography.headlineMedium)
        // KeyboardType.Uri only changes the soft keyboard layout. Nothing here checks that the
        // text is a well-formed URL.
        OutlinedTextField(
            value = serverUrl.value, onValueChange = { serverUrl.value = it }, label = { Text("Server URL") },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri), modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = username.value, onValueChange = { username.value = it }, label = { Text("Username") },
            singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        // PasswordVisualTransformation masks only what is drawn. password.value holds the plain
        // text that is passed to login.
        OutlinedTextField(
            value = password.value, onValueChange = { password.value = it }, label = { Text("Password") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), modifier = Modifier.fillMaxWidth()
        )
        Button(
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                if (serverUrl.value.isBlank() || username.value.isBlank() || password.value.isEmpty()) {
                    // The URL and user name must contain a non-blank character, while the password
                    // only needs to be non-empty, so a password of spaces passes. A failed check
                    // sets this message without calling the server.
                    error.value = "Enter the server URL, username and password"
                    // return@Button leaves only this onClick lambda, so busy stays false and the
                    // button stays enabled.
                    return@Button
                }
                error.value = null
                busy.value = true
                scope.launch {
                    try {
                        // login runs on Dispatchers.IO so the network call stays off the main
                        // thread. The field values are read when this block runs.
                        withContext(Dispatchers.IO) { api.login(serverUrl.value, username.value, password.value) }
                        // onLoginSuccess runs back on the scope's context, and only when login
                        // returned normally.
                        onLoginSuccess()
                    } catch (e: Exception) {
                        // Any Exception from login is shown with its own message, such as the
                        // server's refusal text. An exception with no message falls back to Login
                        // failed.
                        error.value = e.message ?: "Login failed"
                    } finally {
                        // finally re-enables the button after success and failure alike.
                        busy.value = false
                    }
                }
            }
        ) { Text("Log in") }
        // The spinner appears below the button only while busy is true.
        if (busy.value) CircularProgressIndicator()
        error.value?.let { Text(it, color = Color(0xFFFCA5A5)) }
    }
}
