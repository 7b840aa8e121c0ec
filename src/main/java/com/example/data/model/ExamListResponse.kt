/*
 * Holds the exam list; an absent "items" key yields an empty list.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ExamListResponse(
    @Json(name = "items") val items: List<ExamDto> = emptyList()
)
