/*
 * Walks the sign-in portal that Settings shows when nobody is signed in: sign up, password login
 * by email or by username, a login held at the second factor, login by mailed code, password reset
 * and email verification. Codes and keys a user would get by mail are read from auth's maps. Each
 * test makes its own user with a random address.
 */
package com.solsavia.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.UUID

class SignedOutAccountTest : AppTest() {
    private fun openPortal() {
        click("Settings")
        waitFor("Sign in with password")
    }

    @Test
    fun signUp() {
        openPortal()
        val email = "new-${UUID.randomUUID().toString().take(6)}@example.org"
        click("Sign up")
        type("Email", email)
        type("Password", "secret-pass-1")
        click("Create account")
        waitFor("Signed in as $email")
    }

    @Test
    fun signInWithEmailOrUsernameAndWrongPasswordShowsMessage() {
        // A random username, so signing in by username finds only this user.
        val username = "user" + UUID.randomUUID().toString().take(6)
        val email = newUser(username = username)
        openPortal()
        type("Email or username", email)
        type("Password", "wrong-password")
        click("Sign in with password")
        // Matches a substring of the server's error text.
        waitFor("password you specified are not correct")
        type("Password", "secret-pass-1")
        click("Sign in with password")
        waitFor("Signed in as $email")
        // Logging out returns to the same portal, so the next sign-in can try the username.
        click("Log out")
        type("Email or username", username)
        type("Password", "secret-pass-1")
        click("Sign in with password")
        waitFor("Signed in as $email")
    }

    @Test
    fun signInWaitingForSecondFactorShowsTheAnswer() {
        val email = newUser()
        // Giving the user a TOTP secret in auth's record makes the password login stop at a
        // pending second factor.
        auth.userByEmail(email)!!.totpSecret = "JBFHX9CSUMMI2IFV"
        openPortal()
        type("Email or username", email)
        type("Password", "secret-pass-1")
        click("Sign in with password")
        // The portal shows the raw answer: a pending flow together with is_authenticated false.
        waitFor("is_pending=true")
        node("is_authenticated: false", substring = true).assertExists()
    }

    @Test
    fun signInByMailedCode() {
        val email = newUser()
        openPortal()
        click("Email me a code")
        type("Email", email)
        click("Send code")
        // The code is recorded only after the request is handled, so the test waits for it before
        // typing it.
        rule.waitUntil(10_000) { auth.loginCodes[email] != null }
        type("Code", auth.loginCodes.getValue(email))
        click("Confirm code")
        waitFor("Signed in as $email")
    }

    @Test
    fun passwordResetChecksConfirmationThenResetsWithMailedKey() {
        val email = newUser()
        openPortal()
        click("Forgot password")
        type("Email", email)
        click("Request reset")
        rule.waitUntil(10_000) { auth.resetKeys[email] != null }
        val key = auth.resetKeys.getValue(email)
        type("Reset key", key)
        type("New password", "another-pass-2")
        type("Confirm password", "another-pass-3")
        click("Reset password")
        waitFor("Passwords do not match")
        // The mismatch is refused and the key stays unused.
        assertEquals(key, auth.resetKeys[email])
        type("Confirm password", "another-pass-2")
        click("Reset password")
        // A successful reset uses up the key, so the key disappearing marks completion.
        rule.waitUntil(10_000) { auth.resetKeys[email] == null }
        assertEquals("another-pass-2", auth.userByEmail(email)!!.password)
    }

    @Test
    fun emailVerificationLooksUpAndVerifiesMailedKey() {
        val email = newUser()
        openPortal()
        click("Verify email")
        type("Verification key", auth.verificationKeys.getValue(email))
        click("Look up")
        waitFor("email: $email")
        click("Verify")
        rule.waitUntil(10_000) { auth.userByEmail(email)!!.emails.single().verified }
        // Verifying uses up the key as well.
        assertTrue(email !in auth.verificationKeys)
    }
}
