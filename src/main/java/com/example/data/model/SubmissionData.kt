/*
 * Submission record where only id is required; missing status, scores and createdAt default to
 * pending, an empty map and an empty string.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SubmissionData(
    @Json(name = "id") val id: String,
    @Json(name = "status") val status: String = "pending",
    @Json(name = "scores") val scores: Map<String, String> = emptyMap(),
    @Json(name = "createdAt") val createdAt: String = ""
)
