package com.drataza.drive

import android.content.Intent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import org.junit.rules.ExternalResource
import org.junit.runner.Description
import org.junit.runners.model.Statement

/** The server stand-in (stubs/drive_server.py) on a free local port with its own data folder. */
class StandIn : ExternalResource() {
    lateinit var data: File
    lateinit var url: String
    private lateinit var log: File
    private lateinit var process: Process

    override fun before() {
        data = Files.createTempDirectory("drive-data").toFile()
        log = File.createTempFile("drive-server", ".log")
        val port = ServerSocket(0).use { it.localPort }
        url = "http://127.0.0.1:$port"
        process = ProcessBuilder(
            "python3", "stubs/drive_server.py", "--port", "$port", "--data", data.path,
            "--user", "admin", "--password", "admin", "--tg-2fa", "secret"
        ).redirectErrorStream(true).redirectOutput(log).start()
        val deadline = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < deadline) { log.readText() }
            Thread.sleep(50)
        }
    }

    override fun after() {
        process.destroy()
        data.deleteRecursively()
    }

    fun file(path: String, text: String = ""): File = File(data, path).apply { parentFile!!.mkdirs(); writeText(text) }

    fun log(): String = log.readText()

    /** The last Telegram code the stand-in printed. */
    fun tgCode(): String = Regex("Telegram code for .*: (\\d{5})").findAll(log()).last().groupValues[1]
}

/**
 * The compose rule for the app's screens: their coroutines run, and their state is applied, on the main thread,
 * as on a device. The rule's default UnconfinedTestDispatcher resumes a coroutine on the IO thread that ended its
 * withContext, so its state write races the main thread's frame. Here a StandardTestDispatcher queues each step,
 * and [mainThreadSteps], which Espresso polls whenever the test waits for idle, runs the queue and then applies
 * the state written outside compositions. Compose's own applier can't be relied on for that: it is started once
 * per process, on the first test's main looper, which Robolectric resets between tests.
 */
@OptIn(ExperimentalTestApi::class)
class AppComposeRule(
    private val dispatcher: TestDispatcher = StandardTestDispatcher(),
    private val rule: ComposeTestRule = createEmptyComposeRule(dispatcher)
) : ComposeTestRule by rule {
    private val mainThreadSteps = object : IdlingResource {
        override fun getName() = "app's main-thread steps"
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
        override fun isIdleNow(): Boolean {
            dispatcher.scheduler.runCurrent()
            Snapshot.sendApplyNotifications()
            return true
        }
    }

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            IdlingRegistry.getInstance().register(mainThreadSteps)
            try {
                rule.apply(base, description).evaluate()
            } finally {
                IdlingRegistry.getInstance().unregister(mainThreadSteps)
            }
        }
    }
}

val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

/** Starts the app as the launcher would, with WorkManager running its work at once. */
fun launchApp(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> {
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    return ActivityScenario.launch(intent)
}

/** Logs in as a new user would have, then starts the app (with [intent], when given) on its tabs. */
fun launchLoggedIn(server: StandIn, intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> {
    ApiClient(AppPrefs(app)).login(server.url, "admin", "admin")
    return launchApp(intent)
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
