package com.example

import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.stubs.PermissionDialogStandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app: the backend stand-in (stubs/) and the real MainActivity under Robolectric, its
 * host here. Once the splash has passed and the server check has answered, it writes what the
 * window shows to target/screenshots/app.png.
 *   mvn -B test -Dtest=AppLauncher [-Dlaunch.qualifiers=w360dp-h760dp-xhdpi] [-Dstandin.permissions=all|CAMERA,...]
 *       [-Dstandin.location=lat,lng,accuracy] [-Dstandin.camera.frame=face.jpg] [-Dstandin.camera.rotation=270]
 *       [-Dstandin.biometric.status=11] [-Dstandin.biometric.answer=success|failed|error:7]
 * The device stand-ins of stubs/ (registered in robolectric.properties) take those inputs.
 * Its name does not match Surefire's default includes, so a plain `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    // The compose clock drives the frames, so screens with endless animations still settle.
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launch() {
        System.getProperty("launch.qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        val app = ApplicationProvider.getApplicationContext<Application>()
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions ?: emptyArray()
        PermissionDialogStandIn.grantFromProperty(app, declared)
        val backend = startBackend()
        println("Backend stand-in at ${backend.baseUrl}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForText("6位账号")
            rule.waitForText("服务器在线", substring = true)
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                var result = -1
                PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(PixelCopy.SUCCESS, result)
                val out = File("target/screenshots/app.png").absoluteFile
                out.parentFile!!.mkdirs()
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("APP started ${activity.javaClass.name}; screenshot ${bitmap.width}x${bitmap.height} -> $out")
            }
        }
        backend.stop()
    }
}
