/*
 * Lists the screens the app can show, from splash to dashboard.
 */
package com.example

enum class AppScreen {
    SPLASH,
    ACCOUNT_SUSPENDED,
    BIOMETRIC_LOCK,
    LOGIN,
    FORCE_CHANGE_PASSWORD,
    CHANGE_PASSWORD_VOLUNTARY,
    DASHBOARD
}
