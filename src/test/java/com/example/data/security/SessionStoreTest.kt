/*
 * Checks that SecureTokenManager.clearAll ends the session, clearing the token, user info, forced
 * password change and biometric flag. It also checks that the remembered user id and its flag
 * survive, and that turning remember off afterwards forgets the id.
 */
package com.example.data.security

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    @Test
    fun clearAllEndsTheSessionButKeepsTheRememberedId() {
        val store = SecureTokenManager(ApplicationProvider.getApplicationContext())
        store.saveToken("t1")
        store.saveUserInfo("123456", "Ann", "a@x", "C1", mustChangePassword = true)
        store.setBiometricEnabled(true)
        store.saveRememberUserId("123456", remember = true)
        // Every field is set to a non-default value first, so each assertion below shows a real
        // change or a real survival.
        store.clearAll()
        assertFalse(store.hasToken())
        assertEquals(null, store.getUserId())
        assertFalse(store.mustChangePassword())
        assertFalse(store.isBiometricEnabled())
        assertEquals("123456", store.getSavedUserId())
        assertTrue(store.isRememberUserId())
        // Turning remember off forgets the id.
        store.saveRememberUserId("123456", remember = false)
        assertEquals(null, store.getSavedUserId())
    }
}
