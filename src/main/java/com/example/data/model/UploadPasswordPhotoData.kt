/*
 * The record id under which the backend keeps an uploaded identity photo.
 */
package com.example.data.model

import com.squareup.moshi.Json

data class UploadPasswordPhotoData(
    @Json(name = "photoRecordId") val photoRecordId: String
)
