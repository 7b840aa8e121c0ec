/*
 * Generic envelope for every API reply: a success flag, an optional payload of type T and an
 * optional error. Missing fields fall back to false and null.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiResponse<T>(
    @Json(name = "success")
    val success: Boolean = false,
    @Json(name = "data")
    val data: T? = null,
    @Json(name = "error")
    val error: ApiError? = null
)
