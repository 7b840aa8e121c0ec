/*
 * The signed-in user as the backend describes it; only id is required.
 */
package com.example.data.model

import com.squareup.moshi.Json

data class UserDto(
    @Json(name = "id") val id: String,
    @Json(name = "name") val name: String? = null,
    @Json(name = "email") val email: String? = null,
    @Json(name = "className") val className: String? = null,
    @Json(name = "mustChangePassword") val mustChangePassword: Boolean = false
)
