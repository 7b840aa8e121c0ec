/*
 * Takes one photo with the front camera through CameraX and turns it into a JPEG of bounded size,
 * returned both as raw bytes and as a base64 data URL. captureFrontPhoto checks the camera
 * permission and waits for the camera provider on the main executor. It then binds an ImageCapture
 * use case to the given lifecycle, takes one picture and rotates it upright. The picture goes
 * through compressBitmapToJpegBytes, which scales the long side to at most 1280 pixels and
 * searches for a JPEG quality whose output lies between 1024 and 2,800,000 bytes. Success, capture
 * error, failure, cancellation and timeout each end by unbinding the provider.
 */
package com.example.ui.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Base64
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object CameraUtils {
    suspend fun captureFrontPhoto(
        context: Context,
        lifecycleOwner: LifecycleOwner
    ): CapturedPhoto = withContext(Dispatchers.Main) {
        val cameraPermissionGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        // The permission is checked before any camera work, so a missing permission fails at once
        // with SecurityException.
        if (!cameraPermissionGranted) {
            throw SecurityException("未获得相机权限，无法拍摄身份留档照片")
        }

        // The whole capture gets ten seconds. On timeout the inner block is cancelled, which runs
        // the cancellation handler below, and the null result turns into the exception thrown
        // after the closing brace.
        withTimeoutOrNull(10_000) {
            suspendCancellableCoroutine<CapturedPhoto> { continuation ->
                val providerFuture = ProcessCameraProvider.getInstance(context)
                // This is declared outside the listener so that the cancellation handler and the
                // outer catch can unbind a provider once it is obtained. It stays null until get()
                // succeeds.
                var cameraProvider: ProcessCameraProvider? = null
                val executor = ContextCompat.getMainExecutor(context)

                continuation.invokeOnCancellation {
                    executor.execute { cameraProvider?.unbindAll() }
                }

                providerFuture.addListener({
                    // A timeout or cancellation can happen before the provider is ready, and in
                    // that case nothing is bound.
                    if (!continuation.isActive) return@addListener

                    try {
                        val provider = providerFuture.get()
                        cameraProvider = provider
                        val frontCameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
                        if (!provider.hasCamera(frontCameraSelector)) {
                            throw IllegalStateException("设备没有可用的前置摄像头")
                        }

                        val imageCapture = ImageCapture.Builder()
                            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                            .build()

                        // Clears use cases already bound through this provider, so the front
                        // camera is bound with this ImageCapture alone.
                        provider.unbindAll()
                        provider.bindToLifecycle(
                            lifecycleOwner,
                            CameraSelector.DEFAULT_FRONT_CAMERA,
                            imageCapture
                        )

                        imageCapture.takePicture(
                            executor,
                            object : ImageCapture.OnImageCapturedCallback() {
                                override fun onCaptureSuccess(imageProxy: ImageProxy) {
                                    try {
                                        // Returning here still runs the finally block, so the
                                        // frame is closed and the camera unbound.
                                        if (!continuation.isActive) return
                                        val bitmap = imageProxy.toBitmap()
                                        val rotation = imageProxy.imageInfo.rotationDegrees
                                        // rotationDegrees is how far the frame must turn to become
                                        // upright. For 90 or 270 the rotated bitmap swaps its
                                        // sides, so 1920x1080 becomes 1080x1920.
                                        val oriented = if (rotation != 0) {
                                            val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
                                            Bitmap.createBitmap(
                                                bitmap,
                                                0,
                                                0,
                                                bitmap.width,
                                                bitmap.height,
                                                matrix,
                                                true
                                            )
                                        } else {
                                            bitmap
                                        }
                                        val bytes = compressBitmapToJpegBytes(
                                            bitmap = oriented,
                                            maxDimension = 1280,
                                            quality = 75
                                        )
                                        // The oriented bitmap is encoded a second time with the
                                        // same size and quality settings to build the data URL.
                                        val dataUrl = compressBitmapToJpegDataUrl(
                                            bitmap = oriented,
                                            maxDimension = 1280,
                                            quality = 75
                                        )
                                        if (continuation.isActive) {
                                            continuation.resume(CapturedPhoto(dataUrl, bytes))
                                        }
                                    } catch (error: Exception) {
                                        if (continuation.isActive) continuation.resumeWithException(error)
                                    } finally {
                                        // Closing releases the frame's buffer, and unbinding frees
                                        // the camera whatever happened above.
                                        imageProxy.close()
                                        provider.unbindAll()
                                    }
                                }

                                override fun onError(exception: ImageCaptureException) {
                                    provider.unbindAll()
                                    if (continuation.isActive) continuation.resumeWithException(exception)
                                }
                            }
                        )
                    } catch (error: Exception) {
                        // This is null when providerFuture.get() itself threw, in which case there
                        // is nothing to unbind.
                        cameraProvider?.unbindAll()
                        if (continuation.isActive) continuation.resumeWithException(error)
                    }
                }, executor)
            }
        } ?: throw IllegalStateException("拍摄身份留档照片超时，请重试")
    }

    /**
     * Base64-encodes the output of compressBitmapToJpegBytes without line breaks so the string
     * works inline as an image URL. It keeps that function's size checks and exceptions.
     */
    fun compressBitmapToJpegDataUrl(
        bitmap: Bitmap,
        maxDimension: Int = 1280,
        quality: Int = 75
    ): String {
        val bytes = compressBitmapToJpegBytes(bitmap, maxDimension, quality)
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return "data:image/jpeg;base64,$base64"
    }

    fun compressBitmapToJpegBytes(
        bitmap: Bitmap,
        maxDimension: Int = 1280,
        quality: Int = 75
    ): ByteArray {
        require(maxDimension > 0) { "maxDimension must be positive" }

        val width = bitmap.width
        val height = bitmap.height
        val longSide = max(width, height)
        // A maxDimension above 1280 is capped at 1280, and smaller positive values are used as
        // given.
        val targetSide = maxDimension.coerceAtMost(1280)
        val scaled = if (longSide > targetSide) {
            // For example, 4000x3000 with a target of 1280 gives a ratio of 0.32 and a result of
            // 1280x960.
            val ratio = targetSide.toFloat() / longSide.toFloat()
            // A very thin image such as 3000x2 would scale its short side down to 0, so each side
            // is raised to at least 1.
            val newWidth = (width * ratio).toInt().coerceAtLeast(1)
            val newHeight = (height * ratio).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
        } else {
            bitmap
        }

        // The quality is clamped to 20..100 before the first encode.
        var currentQuality = quality.coerceIn(20, 100)
        var bytes = encodeAtQuality(scaled, currentQuality)

        // Lower the quality step by step until the photo fits the upper size limit
        while (bytes.size > 2_800_000 && currentQuality > 20) {
            // Starting from 75, the tries are 65, 55, 45, 35, 25 and then 20, where the loop stops
            // even if the output is still too large.
            currentQuality = (currentQuality - 10).coerceAtLeast(20)
            bytes = encodeAtQuality(scaled, currentQuality)
        }

        // Too small a result is re-encoded at full quality to reach the lower size limit
        if (bytes.size < 1024) {
            bytes = encodeAtQuality(scaled, 100)
        }

        // Throws IllegalArgumentException when even quality 20 is too large or quality 100 stays
        // under 1024 bytes. Inside captureFrontPhoto this becomes the capture's exception.
        require(bytes.size in 1024..2_800_000) {
            "Captured photo does not meet the API size limits"
        }
        return bytes
    }

    /**
     * Encodes once into memory, and turns a false return from compress into an exception.
     */
    private fun encodeAtQuality(bitmap: Bitmap, quality: Int): ByteArray {
        val stream = ByteArrayOutputStream()
        val success = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        if (!success) {
            throw IllegalStateException("JPEG photo encoding failed")
        }
        return stream.toByteArray()
    }
}
