/*
 * Holds the authentication screen's state as one immutable value: login and account flags, profile
 * fields, location upload progress, transient error, warning and success messages, the remembered
 * user ID and the result of a server check.
 */
package com.example.ui.viewmodel

/**
 * Every field has a default, so AuthUiState() is logged out and idle, and no field constrains
 * another.
 */
data class AuthUiState(
    val isLoggedIn: Boolean = false,
    val isAccountBanned: Boolean = false,
    val mustChangePassword: Boolean = false,
    val userId: String? = null,
    val userName: String? = null,
    val email: String? = null,
    val className: String? = null,
    val isLoading: Boolean = false,
    val isUploadingLocation: Boolean = false,
    val locationUploaded: Boolean = false,
    val locationConsentGiven: Boolean = false,
    val lastLoginLogId: String? = null,
    val errorMessage: String? = null,
    val warningMessage: String? = null,
    val successMessage: String? = null,
    val savedUserId: String? = null,
    val rememberUserId: Boolean = false,
    val serverLatency: Long? = null,
    val isCheckingServer: Boolean = false
)
