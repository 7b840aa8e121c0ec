package com.example

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.example.data.api.ApiClient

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
