/*
 * Pairs a captured photo's base64 data URL with its raw JPEG bytes.
 */
package com.example.ui.camera

data class CapturedPhoto(
    val dataUrl: String,
    val bytes: ByteArray
)
