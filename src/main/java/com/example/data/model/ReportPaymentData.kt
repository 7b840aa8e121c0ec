/*
 * Carries the payment report body: status defaults to reported, and the report time may be null.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReportPaymentData(
    @Json(name = "paymentStatus") val paymentStatus: String = "reported",
    @Json(name = "paymentReportedAt") val paymentReportedAt: String? = null
)
