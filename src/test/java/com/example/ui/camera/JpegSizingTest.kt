/*
 * Checks CameraUtils' JPEG scaling and size limits with native graphics, so encoded sizes are
 * real.
 */
package com.example.ui.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JpegSizingTest {
    private fun noise(width: Int, height: Int): Bitmap {
        val random = Random(7)
        // A fixed seed gives the same pixels on every run. The alpha bits make each pixel opaque,
        // and random pixels compress badly, which keeps the JPEG large.
        val pixels = IntArray(width * height) { random.nextInt() or 0xFF000000.toInt() }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    @Test
    fun longSideIsScaledTo1280AndAboveIsCapped() {
        val bytes = CameraUtils.compressBitmapToJpegBytes(noise(1600, 1200), maxDimension = 4000)
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // Scaling 1600x1200 so the long side is 1280 gives a factor of 0.8, so the height is 1200
        // × 0.8 = 960.
        assertEquals(1280, decoded.width)
        assertEquals(960, decoded.height)
        assertTrue(CameraUtils.compressBitmapToJpegDataUrl(noise(200, 100)).startsWith("data:image/jpeg;base64,"))
    }

    @Test
    fun qualityIsLoweredUntilThePhotoFitsAndTinyPhotosAreRefused() {
        // Noise at full quality is far over 2.8 MB; the search steps down until it fits.
        val bytes = CameraUtils.compressBitmapToJpegBytes(noise(1280, 1280), quality = 100)
        assertTrue(bytes.size in 1024..2_800_000)
        val tiny = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        assertThrows(IllegalArgumentException::class.java) { CameraUtils.compressBitmapToJpegBytes(tiny) }
    }
}
