package com.example

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.example.data.api.ApiClient
import com.example.stubs.BackendStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * ApiClient is a process-wide singleton built from the first context it sees, while Robolectric
 * gives every test a new Application: each test points the next client at [baseUrl] and drops the
 * old one, so the app builds its client afresh from that test's context.
 */
fun freshApiClient(baseUrl: String = "http://127.0.0.1:9/api/v1/") {
    System.setProperty("x0.api.baseUrl", baseUrl)
    ApiClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** Waits (advancing the compose clock) until a node with [text] exists. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Starts a fresh backend stand-in and points the next ApiClient at it. */
fun startBackend(): BackendStandIn = BackendStandIn().start().also { freshApiClient(it.baseUrl) }

/** A fresh backend stand-in for each test, stopped after it. */
class BackendRule : ExternalResource() {
    lateinit var backend: BackendStandIn

    override fun before() {
        backend = startBackend()
    }

    override fun after() = backend.stop()
}

/** Types the id and password into the login screen (after the splash) and submits. */
fun ComposeTestRule.signIn(id: String, password: String, remember: Boolean = false) {
    waitForText("6位账号")
    onNodeWithTag("user_id_input").performTextInput(id)
    onNodeWithTag("password_input").performTextInput(password)
    if (remember) onNodeWithText("记住账号").performClick()
    onNodeWithTag("login_button").performClick()
}

/**
 * Scrolls the node with [text] into view and clicks it through its click action: on Robolectric's
 * small default screen a node scrolled just into view can sit under the dashboard's dock.
 */
fun ComposeTestRule.tap(text: String) {
    onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
}

/**
 * Runs [block] on the main dispatcher while this (the main) thread keeps turning the looper, as a
 * running app would (each turn also moves looper time on by [stepMs]); camera and location answers
 * come back through it.
 */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
fun <T> onMainLooper(timeoutMs: Long = 15_000, stepMs: Long = 0, block: suspend () -> T): Result<T> {
    val job = GlobalScope.async(Dispatchers.Main) { runCatching { block() } }
    val end = System.currentTimeMillis() + timeoutMs
    while (!job.isCompleted && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(stepMs))
        Thread.sleep(20)
    }
    return job.getCompleted()
}
