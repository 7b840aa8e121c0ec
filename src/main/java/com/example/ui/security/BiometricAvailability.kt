/*
 * Whether the device can run a biometric prompt now, and if not, why.
 */
package com.example.ui.security

enum class BiometricAvailability { AVAILABLE, NONE_ENROLLED, NO_HARDWARE, UNSUPPORTED }
