package com.example.jobs

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.example.BackendRule
import com.example.MainActivity
import com.example.signIn
import com.example.tap
import com.example.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExamAndProgressJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val backendRule = BackendRule()
    private val backend get() = backendRule.backend

    @Test
    fun scoresAreSubmittedOnceAndCloseReturnsToTheList() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.signIn("100001", "pass1234")
            rule.waitForText("你好，张三")
            rule.onNodeWithContentDescription("考试").performClick()
            rule.waitForText("2026 期中考试")
            rule.tap("2026 期中考试")
            mapOf("语文" to "101", "数学" to "99.5", "英语" to "120").forEach { (subject, score) ->
                rule.onNodeWithTag("score_$subject").performScrollTo().performTextInput(score)
            }
            rule.tap("提交成绩")
            rule.waitForText("成绩提交成功", substring = true)
            // single fails unless exactly one record exists for the account, so the seed holds
            // none for it before this submission. The stored scores match the typed text, 99.5
            // included.
            val record = backend.records.single { it.accountId == "100001" }
            assertEquals(mapOf("语文" to "101", "数学" to "99.5", "英语" to "120"), record.scores)
            rule.tap("提交成绩")
            rule.waitForText("本场考试已提交过成绩（记录 ${record.id}）")
            rule.tap("关闭")
            rule.waitForText("2026 期末考试")
        }
    }

    @Test
    fun approvedRecordShowsAndItsPaymentIsReported() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.signIn("100004", "pass1234")
            rule.waitForText("你好，赵六")
            rule.onNodeWithContentDescription("进度").performClick()
            // A payment report needs the record to be approved, to have a price and to be unpaid,
            // so the seeded record for this account must meet all three.
            rule.waitForText("已通过")
            rule.onNodeWithText("金额：¥30.00").assertExists()
            rule.onNodeWithText("数学：128").assertExists()
            rule.tap("申报付款")
            rule.waitForText("付款申报成功", substring = true)
            rule.onNodeWithText("付款状态：已申报付款").assertExists()
            assertEquals("reported", backend.records.single { it.id == "rec-1" }.paymentStatus)
            rule.onNodeWithContentDescription("考试").performClick()
            rule.waitForText("2026 期末考试")
            rule.tap("2026 期末考试")
            rule.onNodeWithTag("score_物理").performScrollTo().performTextInput("66")
            rule.onNodeWithTag("score_化学").performScrollTo().performTextInput("77.5")
            rule.tap("提交成绩")
            rule.waitForText("成绩提交成功", substring = true)
            rule.onNodeWithContentDescription("进度").performClick()
            // The progress tab shows the account's last record, so the new pending submission now
            // takes rec-1's place there.
            rule.waitForText("待审核")
            rule.onNodeWithText("物理：66").assertExists()
        }
    }
}
