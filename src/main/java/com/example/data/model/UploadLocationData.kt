/*
 * Single-flag JSON model; a missing uploaded key reads as false.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UploadLocationData(
    @Json(name = "uploaded") val uploaded: Boolean = false
)
