/*
 * Drives the app's auth repository directly against auth and checks both the repository's state
 * flow and auth's own records, without going through the screen. Each test starts from a fresh
 * user made by signedIn or newUser, so accounts never collide between tests. The TOTP cases build
 * on totpUser, which turns TOTP on for a new signed-in account before the test logs out and back
 * in.
 */
package com.solsavia.android

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthRepositoryCallsTest : AppTest() {
    /**
     * A getter, so each use reads the container of the activity the rule holds at that moment.
     */
    private val repository get() = container.authRepository

    /** A signed-in user with TOTP active; returns the address and the TOTP secret. */
    private fun totpUser(): Pair<String, String> = runBlocking {
        val email = signedIn()
        // The secret comes from the meta of the server's answer, and auth.totp turns it into the
        // current code, as an authenticator app would.
        val secret = repository.getTOTPAuthenticator().stringAt("meta", "secret")!!
        repository.activateTOTP(auth.totp(secret))
        email to secret
    }

    @Test
    fun changePasswordThenSignInWithTheNewOne() = runBlocking {
        val email = signedIn()
        repository.changePassword("secret-pass-1", "changed-pass-2")
        repository.logout()
        repository.login(email, "changed-pass-2")
        assertTrue(repository.state.value.isAuthenticated)
    }

    @Test
    fun totpSignInTrustDeviceAndWebAuthnList() = runBlocking {
        val (email, secret) = totpUser()
        repository.logout()
        repository.login(email, "secret-pass-1")
        // With TOTP active, a password login alone does not sign in: the state stays signed out
        // with exactly one pending flow.
        assertEquals(listOf("mfa_authenticate"), repository.state.value.pendingFlows)
        repository.authenticateTOTP(auth.totp(secret))
        assertTrue(repository.state.value.isAuthenticated)
        repository.trustDevice()
        assertTrue(auth.sessions.last().trusted)
        assertEquals(emptyList<Any>(), repository.getWebAuthnAuthenticators().data)
    }

    @Test
    fun recoveryCodeCompletesSignIn() = runBlocking {
        val (email, _) = totpUser()
        // The code is read while still signed in, before the logout; the last assertion then
        // checks that auth dropped it once it was used.
        val code = (repository.getRecoveryCodes().data as Map<*, *>)["unused_codes"].let { (it as List<*>).first() as String }
        repository.logout()
        repository.login(email, "secret-pass-1")
        repository.authenticateWithRecoveryCode(code)
        assertTrue(repository.state.value.isAuthenticated)
        assertTrue(code !in auth.userByEmail(email)!!.recoveryCodes)
    }

    @Test
    fun passwordResetKeyIsLookedUp() = runBlocking {
        val email = newUser()
        repository.requestPasswordReset(email)
        // The key auth recorded for this address must look up to the same user's email.
        assertEquals(email, repository.getPasswordReset(auth.resetKeys.getValue(email)).stringAt("data", "user", "email"))
    }
}
