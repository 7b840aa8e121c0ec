/*
 * Request body pairing an exam id with a map of string scores; neither has a default.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SubmissionRequest(
    @Json(name = "examId") val examId: String,
    @Json(name = "scores") val scores: Map<String, String>
)
