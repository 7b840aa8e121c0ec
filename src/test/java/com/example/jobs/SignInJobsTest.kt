/*
 * Exercises sign-in end to end with seeded accounts chosen so each one meets a different answer.
 * Two tests launch the activity twice; the second launch checks what the first left stored on the
 * device.
 */
package com.example.jobs

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.BackendRule
import com.example.MainActivity
import com.example.signIn
import com.example.tap
import com.example.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in, suspension, forced change, log-out and kept sessions, through MainActivity and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val backendRule = BackendRule()

    @Test
    fun wrongPasswordShowsItsMessageServerCheckShowsLatencyAndTheRememberedIdIsPrefilled() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Matched as a substring because the measured latency differs from run to run.
            rule.waitForText("服务器在线 · 延迟", substring = true)
            rule.signIn("100001", "wrong-pass", remember = true)
            rule.waitForText("用户 ID 或密码错误")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("6位账号")
            // The id is kept even though that sign-in failed.
            rule.onNodeWithTag("user_id_input").assertTextEquals("100001")
        }
    }

    @Test
    fun bannedAccountEndsOnTheSuspendedScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.signIn("100003", "pass1234")
            rule.waitForText("该账号已被暂停使用", substring = true)
            rule.onNodeWithText("6位账号").assertDoesNotExist()
        }
    }

    @Test
    fun firstSignInForcesThePasswordChangeWhoseLogOutReturnsToLogin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.signIn("100002", "init1234")
            rule.waitForText("首次登录，请先修改密码")
            rule.tap("退出登录")
            rule.waitForText("6位账号")
        }
    }

    @Test
    fun keptSessionOpensOnTheDashboardAndLogOutReturnsToLogin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.signIn("100001", "pass1234")
            rule.waitForText("你好，张三")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The dashboard appears without a new sign-in, so the first launch's session was kept.
            rule.waitForText("你好，张三")
            rule.onNodeWithContentDescription("设置").performClick()
            rule.tap("退出登录")
            rule.waitForText("6位账号")
        }
    }
}
