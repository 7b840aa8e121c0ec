/*
 * Login result holding a token, its lifetime, an optional log id and next action, and the user;
 * only accessToken and user lack defaults.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginData(
    @Json(name = "accessToken") val accessToken: String,
    @Json(name = "tokenType") val tokenType: String = "Bearer",
    @Json(name = "expiresIn") val expiresIn: Long = 259200L,
    @Json(name = "loginLogId") val loginLogId: String? = null,
    @Json(name = "user") val user: UserDto,
    @Json(name = "nextAction") val nextAction: String? = null
)
