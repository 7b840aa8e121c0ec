/*
 * Carries the HTTP status, the server's error code, and display text.
 */
package com.example.data.api

class ApiException(
    val statusCode: Int,
    val errorCode: String?,
    override val message: String
) : Exception(message)
