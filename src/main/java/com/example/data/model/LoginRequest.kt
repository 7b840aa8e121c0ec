/*
 * Login body holding an id and password, plus a role that defaults to "user" when absent.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginRequest(
    @Json(name = "id") val id: String,
    @Json(name = "password") val password: String,
    @Json(name = "role") val role: String = "user"
)
