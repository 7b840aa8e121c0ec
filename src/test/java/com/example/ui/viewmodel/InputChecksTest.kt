/*
 * Sends bad input to AuthViewModel and ExamViewModel and reads the message left in each UI state.
 * Where several rules break at once, that message shows which check runs first.
 */
package com.example.ui.viewmodel

import androidx.test.core.app.ApplicationProvider
import com.example.data.api.ApiClient
import com.example.data.repository.X0Repository
import com.example.freshApiClient
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The checks that the view models make before anything reaches the backend. */
@RunWith(RobolectricTestRunner::class)
class InputChecksTest {
    private lateinit var repository: X0Repository

    @Before
    fun setUp() {
        freshApiClient()
        repository = X0Repository(ApiClient.getInstance(ApplicationProvider.getApplicationContext()))
    }

    @Test
    fun loginNeedsSixDigitsAndAPassword() {
        val vm = AuthViewModel(repository)
        for (id in listOf("12345", "1234567", "12a456")) {
            // Clearing between ids lets each assertion see only this attempt's error. The id
            // itself labels a failing case.
            vm.clearMessages()
            vm.login(id, "secret", remember = false)
            assertEquals(id, "用户 ID 必须为 6 位数字", vm.uiState.value.errorMessage)
        }
        // Surrounding spaces on the id still end in the password error, not the id error.
        vm.login(" 123456 ", "", remember = true)
        assertEquals("请输入登录密码", vm.uiState.value.errorMessage)
        // Rejected input is neither stored nor sent.
        assertEquals(null, repository.tokenManager.getSavedUserId())
    }

    @Test
    fun changePasswordChecksRunInOrder() {
        val vm = AuthViewModel(repository)
        val photo = "data:image/jpeg;base64,AAAA"
        fun check(current: String?, new: String, confirm: String, dataUrl: String, expected: String) {
            vm.changePassword(current, new, confirm, dataUrl)
            assertEquals(expected, vm.uiState.value.errorMessage)
        }
        // Each case breaks every later rule too, so only the order picks the message.
        check("same1234", "short", "other", "", "新密码长度必须在 8 至 128 个字符之间")
        // 129 characters is one over the limit, and that message wins even with a valid photo.
        check("x", "a".repeat(129), "a".repeat(129), photo, "新密码长度必须在 8 至 128 个字符之间")
        check("same1234", "same1234", "other123", "", "两次输入的新密码不一致")
        check("same1234", "same1234", "same1234", "", "新密码不能与当前原密码相同")
        // With a null current password, the same-password rule does not fire, so the missing photo
        // is reported.
        check(null, "same1234", "same1234", "", "请拍摄并确认前置摄像头身份留档照片")
        // An http URL gets the same message as an empty one.
        check("old12345", "new12345", "new12345", "http://x/y.jpg", "请拍摄并确认前置摄像头身份留档照片")
    }

    @Test
    fun scoresMustBeShortNumbersForEverySubject() {
        val vm = ExamViewModel(repository)
        fun check(scores: Map<String, String>, expected: String) {
            vm.submitScores("e1", scores)
            assertEquals(expected, vm.uiState.value.submitMessage)
        }
        check(emptyMap(), "请至少填写一个科目的成绩")
        check(linkedMapOf("数学" to " 95 ", "语文" to "  "), "请输入「语文」的分数")
        // Both subjects fail here, yet the first subject's number error is reported, so subjects
        // are checked one by one in map order.
        check(linkedMapOf("数学" to "abc", "语文" to ""), "「数学」的分数必须是有效数字")
        // Eleven characters parse as a number but exceed the ten-character limit.
        check(linkedMapOf("数学" to "1.000000000"), "「数学」的分数字符不能超过 10 位")
    }
}
