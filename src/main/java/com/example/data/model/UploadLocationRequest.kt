/*
 * Position recorded against the login log id of one sign-in.
 */
package com.example.data.model

import com.squareup.moshi.Json

data class UploadLocationRequest(
    @Json(name = "loginLogId") val loginLogId: String,
    @Json(name = "latitude") val latitude: Double,
    @Json(name = "longitude") val longitude: Double,
    @Json(name = "accuracy") val accuracy: Double,
    @Json(name = "deviceModel") val deviceModel: String
)
