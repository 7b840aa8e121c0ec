/*
 * Logout response flag that reads as true unless the JSON says otherwise.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LogoutData(
    @Json(name = "loggedOut") val loggedOut: Boolean = true
)
