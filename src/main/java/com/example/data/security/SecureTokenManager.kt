/*
 * Keeps the session on the device in private SharedPreferences: the access token, the signed-in
 * user's profile and forced-change flag, the biometric opt-in, and the remembered user id, which
 * alone outlives clearAll.
 */
package com.example.data.security

import android.content.Context

class SecureTokenManager(context: Context) {
    private val prefs = context.getSharedPreferences("x0_secure_session", Context.MODE_PRIVATE)

    fun saveToken(token: String) = prefs.edit().putString(KEY_TOKEN, token).apply()

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun hasToken(): Boolean = !getToken().isNullOrEmpty()

    fun saveUserInfo(id: String, name: String, email: String?, className: String?, mustChangePassword: Boolean) {
        prefs.edit()
            .putString(KEY_USER_ID, id)
            .putString(KEY_USER_NAME, name)
            .putString(KEY_USER_EMAIL, email)
            .putString(KEY_USER_CLASS, className)
            .putBoolean(KEY_MUST_CHANGE, mustChangePassword)
            .apply()
    }

    fun getUserId(): String? = prefs.getString(KEY_USER_ID, null)
    fun getUserName(): String? = prefs.getString(KEY_USER_NAME, null)
    fun getUserEmail(): String? = prefs.getString(KEY_USER_EMAIL, null)
    fun getUserClass(): String? = prefs.getString(KEY_USER_CLASS, null)
    fun mustChangePassword(): Boolean = prefs.getBoolean(KEY_MUST_CHANGE, false)

    fun updateMustChangePassword(value: Boolean) = prefs.edit().putBoolean(KEY_MUST_CHANGE, value).apply()

    /**
     * Without remember, the stored id is dropped, so nothing is pre-filled next time.
     */
    fun saveRememberUserId(id: String, remember: Boolean) {
        val editor = prefs.edit().putBoolean(KEY_REMEMBER, remember)
        if (remember) editor.putString(KEY_SAVED_ID, id) else editor.remove(KEY_SAVED_ID)
        editor.apply()
    }

    fun getSavedUserId(): String? = prefs.getString(KEY_SAVED_ID, null)
    fun isRememberUserId(): Boolean = prefs.getBoolean(KEY_REMEMBER, false)

    fun isBiometricEnabled(): Boolean = prefs.getBoolean(KEY_BIOMETRIC, false)
    fun setBiometricEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_BIOMETRIC, enabled).apply()

    /**
     * Wipes the session and everything tied to it; only the remembered id and its flag stay.
     */
    fun clearAll() {
        val savedId = getSavedUserId()
        val remember = isRememberUserId()
        val editor = prefs.edit().clear().putBoolean(KEY_REMEMBER, remember)
        if (savedId != null) editor.putString(KEY_SAVED_ID, savedId)
        editor.apply()
    }

    private companion object {
        const val KEY_TOKEN = "access_token"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_NAME = "user_name"
        const val KEY_USER_EMAIL = "user_email"
        const val KEY_USER_CLASS = "user_class"
        const val KEY_MUST_CHANGE = "must_change_password"
        const val KEY_SAVED_ID = "saved_user_id"
        const val KEY_REMEMBER = "remember_user_id"
        const val KEY_BIOMETRIC = "biometric_enabled"
    }
}
