/*
 * Progress payload wrapping an optional record that defaults to null.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProgressData(
    @Json(name = "record") val record: ProgressRecordDto? = null
)
