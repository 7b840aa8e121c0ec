/*
 * One exam with the subjects that take a score each.
 */
package com.example.data.model

import com.squareup.moshi.Json

data class ExamDto(
    @Json(name = "id") val id: String,
    @Json(name = "name") val name: String,
    @Json(name = "subjects") val subjects: List<String> = emptyList()
)
