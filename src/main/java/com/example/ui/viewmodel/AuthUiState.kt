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
    val needsPasswordChange: Boolean = false,
    val currentUserId: String? = null,
    val currentUserName: String? = null,
    val currentUserEmail: String? = null,
    val currentUserClass: String? = null,
    val isLoading: Boolean = false,
    val isUploadingLocation: Boolean = false,
    val locationUploadDone: Boolean = false,
    val locationConsentGiven: Boolean = false,
    val lastLoginLogId: String? = null,
    val errorMessage: String? = null,
    val missingLocationConsentHint: String? = null,
    val successMessage: String? = null,
    val savedUserId: String? = null,
    val isRememberMe: Boolean = false,
    val serverLatencyMs: Long? = null,
    val isCheckingServer: Boolean = false
)
