/*
 * Payload of the exam detail call; the exam may be absent.
 */
package com.example.data.model

import com.squareup.moshi.Json

data class ExamDetailResponse(
    @Json(name = "exam") val exam: ExamDto? = null
)
