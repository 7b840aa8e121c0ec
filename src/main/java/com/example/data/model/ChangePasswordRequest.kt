/*
 * Password change body; a forced change may send no current password.
 */
package com.example.data.model

import com.squareup.moshi.Json

data class ChangePasswordRequest(
    @Json(name = "currentPassword") val currentPassword: String?,
    @Json(name = "newPassword") val newPassword: String,
    @Json(name = "photoRecordId") val photoRecordId: String
)
