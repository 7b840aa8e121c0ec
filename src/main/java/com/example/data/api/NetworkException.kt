package com.example.data.api

/**
 * Pairs a display message with an optional underlying cause.
 */
class NetworkException(override val message: String, override val cause: Throwable? = null) : Exception(message, cause)
