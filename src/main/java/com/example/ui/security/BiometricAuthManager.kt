/*
 * Thin layer over androidx.biometric: maps BiometricManager's answer to BiometricAvailability and
 * shows one BiometricPrompt whose three outcomes reach the caller's lambdas.
 */
package com.example.ui.security

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object BiometricAuthManager {
    /**
     * Asks about BIOMETRIC_WEAK, the same authenticator class that authenticate allows, so
     * AVAILABLE means the prompt below can actually run.
     */
    fun checkAvailability(context: Context): BiometricAvailability =
        when (BiometricManager.from(context).canAuthenticate(BIOMETRIC_WEAK)) {
            BiometricManager.BIOMETRIC_SUCCESS -> BiometricAvailability.AVAILABLE
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> BiometricAvailability.NONE_ENROLLED
            // A missing sensor and a temporarily unavailable one both become NO_HARDWARE, so
            // callers cannot tell them apart; any status not listed, such as
            // BIOMETRIC_ERROR_UNSUPPORTED, falls to UNSUPPORTED.
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> BiometricAvailability.NO_HARDWARE
            else -> BiometricAvailability.UNSUPPORTED
        }

    fun authenticate(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        negativeText: String,
        onSuccess: () -> Unit,
        onError: (Int, CharSequence) -> Unit,
        onFailed: () -> Unit
    ) {
        // onAuthenticationFailed reports a rejected attempt while the prompt stays open, whereas
        // onAuthenticationError ends the prompt, including when the user presses the negative
        // button.
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError(errorCode, errString)
            override fun onAuthenticationFailed() = onFailed()
        }
        // When device credentials are not allowed, androidx.biometric requires negative button
        // text and build() throws without it.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText(negativeText)
            .setAllowedAuthenticators(BIOMETRIC_WEAK)
            .build()
        // Callbacks arrive on the main executor, so the lambdas may update UI state directly;
        // BiometricPrompt needs a FragmentActivity because it hosts its dialog in a fragment.
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(promptInfo)
    }
}
