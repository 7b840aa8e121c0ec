/*
 * Runs whole user journeys through MainActivity that depend on device services: forced and
 * voluntary password changes with an identity photo, location upload after consent, and the
 * biometric lock on relaunch. Each test signs in against the BackendStandIn that BackendRule
 * starts fresh for it and answers permission requests through PermissionDialogStandIn. It ends by
 * checking the backend's own state, such as passwords, flags and login logs, not only the screen.
 */
package com.example.jobs

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import androidx.biometric.BiometricManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.BackendRule
import com.example.MainActivity
import com.example.signIn
import com.example.stubs.BiometricStandIn
import com.example.stubs.PermissionDialogStandIn
import com.example.tap
import com.example.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt

/** Jobs that need the camera, location, biometric and permission stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val backendRule = BackendRule()
    /**
     * A getter, because the rule assigns backend only once the test starts.
     */
    private val backend get() = backendRule.backend

    /**
     * waitForIdle first lets the screen issue its permission request before it is answered; grant
     * decides for each permission name.
     */
    private fun ActivityScenario<MainActivity>.answerPermissions(grant: (String) -> Boolean) {
        rule.waitForIdle()
        onActivity { PermissionDialogStandIn.answer(it as Activity, grant) }
    }

    /**
     * Passing null for current skips the current-password field, as the forced change does; each
     * field is scrolled into view because the form can be taller than the screen.
     */
    private fun fillPasswords(current: String?, new: String) {
        current?.let { rule.onNodeWithTag("current_password").performScrollTo().performTextInput(it) }
        rule.onNodeWithTag("new_password").performScrollTo().performTextInput(new)
        rule.onNodeWithTag("confirm_password").performScrollTo().performTextInput(new)
    }

    @Test
    fun forcedChangeAsksForTheCameraTakesThePhotoAndChangesThePassword() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.signIn("100002", "init1234")
            rule.waitForText("首次登录，请先修改密码")
            fillPasswords(null, "fresh-pass-1")
            rule.tap("拍摄身份照片")
            rule.tap("授权相机与定位")
            // Refusing every permission leaves the photo untaken and shows the missing-permission
            // warning, so the same button is tapped again and this time everything is granted.
            scenario.answerPermissions { false }
            rule.waitForText("部分必要服务权限未开启", substring = true)
            rule.tap("授权相机与定位")
            scenario.answerPermissions { true }
            rule.waitForText("身份照片已拍摄")
            rule.onNodeWithContentDescription("身份照片").assertExists()
            rule.tap("确认修改")
            // A longer timeout, since the photo upload, the password change and the dashboard all
            // have to complete first.
            rule.waitForText("你好，李四", timeoutMs = 20_000)
            rule.onNodeWithContentDescription("设置").performClick()
            rule.tap("退出登录")
            // Signing in again with the old password must fail, which shows the change reached the
            // backend; the new password then opens the dashboard.
            rule.signIn("100002", "init1234")
            rule.waitForText("用户 ID 或密码错误")
            rule.onNodeWithTag("password_input").performTextClearance()
            rule.onNodeWithTag("password_input").performTextInput("fresh-pass-1")
            rule.onNodeWithTag("login_button").performClick()
            rule.waitForText("你好，李四")
        }
        // The backend must have cleared the forced-change flag on this account.
        assertEquals(false, backend.accounts.getValue("100002").mustChangePassword)
    }

    @Test
    fun voluntaryChangeChecksTheCurrentPasswordAndBackLeaves() {
        // CAMERA is granted up front, so taking the photo in this journey needs no permission
        // answer.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.CAMERA)
        // Used twice: it opens the change-password screen from settings, fills the form, takes the
        // photo and submits.
        fun openAndSubmit(current: String) {
            rule.onNodeWithContentDescription("设置").performClick()
            rule.tap("修改密码")
            rule.waitForText("修改前需要拍摄前置摄像头身份留档照片。")
            fillPasswords(current, "other-pass-2")
            rule.tap("拍摄身份照片")
            rule.waitForText("身份照片已拍摄", timeoutMs = 20_000)
            rule.tap("确认修改")
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.signIn("100001", "pass1234")
            rule.waitForText("你好，张三")
            openAndSubmit("not-my-pass")
            // The wrong current password is rejected and the form stays open; the back press then
            // returns to the dashboard without any change.
            rule.waitForText("当前密码不正确")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.waitForText("你好，张三")
            openAndSubmit("pass1234")
            rule.waitForText("你好，张三", timeoutMs = 20_000)
        }
        // Only the second attempt, made with the correct current password, may have changed the
        // stored password.
        assertEquals("other-pass-2", backend.accounts.getValue("100001").password)
    }

    @Test
    fun consentedLocationIsUploadedOnceThePermissionIsGranted() {
        val locationManager = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(LocationManager::class.java)
        // The fix, with 12 m accuracy, is simulated before launch, so it is already available when
        // the permission is granted.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.23; longitude = 121.47; accuracy = 12f; time = System.currentTimeMillis()
        })
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.signIn("100001", "pass1234")
            rule.waitForText("登录位置尚未上传", substring = true)
            rule.tap("同意并上传位置")
            // The first request is refused, so the failure message and the retry button appear
            // before the grant.
            scenario.answerPermissions { false }
            rule.waitForText("未获得定位权限", substring = true)
            rule.tap("重试上传位置")
            scenario.answerPermissions { true }
            rule.waitForText("本次登录位置已安全留档")
        }
        // single() requires exactly one login log with a location, so a duplicate upload or a
        // missing one fails the test.
        val log = backend.loginLogs.values.single { it.location != null }
        assertEquals(listOf("100001", "android", 31.23, 121.47), listOf(log.accountId, log.platform, log.location!!["latitude"], log.location!!["longitude"]))
    }

    @Test
    fun biometricLockOpensTheKeptSessionAndItsPasswordButtonLogsOut() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.signIn("100001", "pass1234")
            rule.waitForText("你好，张三")
            rule.onNodeWithContentDescription("设置").performClick()
            rule.onNodeWithTag("biometric_switch").performClick()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("快捷安全验证")
            // Waits until the lock screen has shown its prompt, so the shadow has a current
            // session to authenticate.
            rule.waitForIdle()
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            rule.waitForText("你好，张三")
        }
        // With no biometric enrolled, the lock screen shows the notice, and its button ends the
        // session and returns to the login screen.
        BiometricStandIn.status = BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("设备未录入指纹或锁屏密码，请使用账号密码登录")
            rule.onNodeWithTag("biometric_logout_button").performClick()
            rule.waitForText("6位账号")
        }
    }
}
