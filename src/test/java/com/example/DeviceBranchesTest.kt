/*
 * Drives the failure branches of CameraUtils, X0Repository's location upload and
 * BiometricAuthManager by changing one device condition at a time: a permission, a forced capture
 * error, a simulated location fix or a biometric status. Each test then checks the resulting
 * exception, message or enum value. Calls that answer through the main looper run inside
 * onMainLooper, which keeps turning the looper until they finish and hands back their outcome as a
 * Result.
 */
package com.example

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.biometric.BiometricManager
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.test.core.app.ApplicationProvider
import com.example.data.api.ApiClient
import com.example.data.repository.X0Repository
import com.example.stubs.BiometricStandIn
import com.example.stubs.CameraStandIn
import com.example.ui.camera.CameraUtils
import com.example.ui.security.BiometricAuthManager
import com.example.ui.security.BiometricAvailability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The failure branches of the camera, location and biometric paths, through the device stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceBranchesTest {
    /**
     * A getter rather than a stored value, so every read returns the Application of the test that
     * is currently running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Resets ApiClient before each test, so a client built later in the test comes from this
     * test's context.
     */
    @Before
    fun setUp() = freshApiClient()

    @Test
    fun photoNeedsTheCameraPermissionAndReportsADeviceError() {
        // setup() takes the activity through create, start and resume; the same activity is passed
        // as both arguments of captureFrontPhoto.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No camera permission has been granted yet, so the capture throws SecurityException,
        // which runCatching inside onMainLooper turns into a failed Result.
        val refused = onMainLooper { CameraUtils.captureFrontPhoto(activity, activity) }.exceptionOrNull()
        assertTrue(refused is SecurityException)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Set after the grant, so the second capture passes the permission check and fails at the
        // capture itself.
        CameraStandIn.failWith = ImageCapture.ERROR_CAPTURE_FAILED
        val failed = onMainLooper { CameraUtils.captureFrontPhoto(activity, activity) }.exceptionOrNull()
        // The cast succeeds only if the camera error kept its ImageCaptureException type through
        // the main-looper call.
        assertEquals(ImageCapture.ERROR_CAPTURE_FAILED, (failed as ImageCaptureException).imageCaptureError)
    }

    @Test
    fun locationIsNotUploadedWithoutPermissionAFixOrAnAccuracy() {
        val repository = X0Repository(ApiClient.getInstance(app))
        // Two Results are unwrapped here: getOrThrow rethrows anything the block threw, and
        // exceptionOrNull reads the repository's own Result, giving null when the upload succeeds.
        fun attempt(stepMs: Long = 0) = onMainLooper(stepMs = stepMs) { repository.fetchAndUploadLocation("log-1") }
            .getOrThrow().exceptionOrNull()?.message
        assertEquals("未获得定位权限，无法获取位置", attempt())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // No fix within the request's ten seconds of looper time.
        assertEquals("无法获取当前定位，请检查定位服务后重试；未上传位置", attempt(stepMs = 1_000))
        val locationManager = app.getSystemService(LocationManager::class.java)
        // The simulated fix carries coordinates and times but no accuracy, which is the case the
        // third attempt expects to be refused.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.23; longitude = 121.47; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        assertEquals("系统未返回有效定位精度，未上传位置", attempt())
    }

    @Test
    fun biometricAvailabilityMapsEverySensorState() {
        // Every sensor status is checked in turn; two distinct hardware statuses are expected to
        // collapse into NO_HARDWARE.
        val expected = mapOf(
            BiometricManager.BIOMETRIC_SUCCESS to BiometricAvailability.AVAILABLE,
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED to BiometricAvailability.NONE_ENROLLED,
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE to BiometricAvailability.NO_HARDWARE,
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE to BiometricAvailability.NO_HARDWARE,
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED to BiometricAvailability.UNSUPPORTED
        )
        expected.forEach { (status, availability) ->
            BiometricStandIn.status = status
            assertEquals(availability, BiometricAuthManager.checkAvailability(app))
        }
    }
}
