/*
 * Checks that launching MainActivity shows the splash caption first and that the login screen then
 * replaces it.
 */
package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun splashThenLoginScreen() {
        // Resets ApiClient so the app builds its client from this test's Application.
        freshApiClient()
        ActivityScenario.launch(MainActivity::class.java).use {
            // This is asserted straight after launch, before waitForText advances the compose
            // clock past the one-second splash delay.
            rule.onNodeWithText("考试成绩与付款申报").assertExists()
            rule.waitForText("6位账号")
            rule.onNodeWithTag("login_button").assertExists()
            // By now the splash has called onFinished and left composition.
            rule.onNodeWithText("考试成绩与付款申报").assertDoesNotExist()
        }
    }
}
