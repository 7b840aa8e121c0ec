/*
 * Identity photo sent before a password change, as a base64 data URL.
 */
package com.example.data.model

import com.squareup.moshi.Json

data class UploadPasswordPhotoRequest(
    @Json(name = "photoDataUrl") val photoDataUrl: String
)
