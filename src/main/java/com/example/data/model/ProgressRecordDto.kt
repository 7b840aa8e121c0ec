/*
 * Holds one progress record as read from or written to JSON: an exam and a student, scores as
 * string pairs, and the record and payment states kept as plain strings.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only id and examId lack defaults, so a JSON object holding just those two still builds a record.
 */
@JsonClass(generateAdapter = true)
data class ProgressRecordDto(
    @Json(name = "id") val id: String,
    @Json(name = "examId") val examId: String,
    @Json(name = "examName") val examName: String? = null,
    @Json(name = "studentName") val studentName: String? = null,
    @Json(name = "studentClass") val studentClass: String? = null,
    @Json(name = "scores") val scores: Map<String, String> = emptyMap(),
    @Json(name = "status") val status: String = "pending",
    @Json(name = "price") val price: String? = null,
    @Json(name = "paymentStatus") val paymentStatus: String = "unpaid",
    @Json(name = "paymentReportedAt") val paymentReportedAt: String? = null,
    @Json(name = "paidAt") val paidAt: String? = null,
    @Json(name = "createdAt") val createdAt: String = "",
    @Json(name = "updatedAt") val updatedAt: String? = null
)
