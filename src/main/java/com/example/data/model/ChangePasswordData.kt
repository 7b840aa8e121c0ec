/*
 * Result of a password change: a new access token with its type and lifetime, whether the photo
 * was archived, and the updated user. Only accessToken and user must appear in the JSON.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChangePasswordData(
    @Json(name = "accessToken")
    val accessToken: String,
    @Json(name = "tokenType")
    val tokenType: String = "Bearer",
    @Json(name = "expiresIn")
    val expiresIn: Long = 259200,
    @Json(name = "photoArchived")
    val photoArchived: Boolean? = true,
    @Json(name = "user")
    val user: UserDto
)
