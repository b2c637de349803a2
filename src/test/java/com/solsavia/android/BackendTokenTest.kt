/*
 * Checks how backend calls keep their access token, by changing auth's token lifetime and clock
 * skew and then counting refresh tokens and coder requests. restoreServerClock puts both values
 * back so later tests run with the defaults.
 */
package com.solsavia.android

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BackendTokenTest : AppTest() {
    @After
    fun restoreServerClock() {
        auth.accessTokenSeconds = 300
        auth.clockSkewSeconds = 0
    }

    private fun backendCall() = runBlocking { container.threadsRepository.listThreads() }

    @Test
    fun tokenNearExpiryIsRefreshedElseReissuedFromSession() {
        // A 30-second token counts as near expiry, so the next backend call refreshes it and
        // rotates out the refresh tokens left by sign-in.
        auth.accessTokenSeconds = 30
        signedIn()
        val refreshTokens = auth.refreshTokens.keys.toSet()
        backendCall()
        assertFalse(auth.refreshTokens.keys.containsAll(refreshTokens))
        // With no refresh token left, the single one found afterwards was issued again from the
        // session.
        auth.refreshTokens.clear()
        backendCall()
        assertEquals(1, auth.refreshTokens.size)
    }

    @Test
    fun freshTokenIsKeptAndExpiredAnswerIsRetriedOnceWithNewToken() {
        signedIn()
        val refreshTokens = auth.refreshTokens.keys.toSet()
        backendCall()
        assertEquals(refreshTokens, auth.refreshTokens.keys)
        auth.clockSkewSeconds = 400
        var requests = coder.requestCount
        backendCall()
        // Two requests: the first is answered as expired under the 400-second skew, then it is
        // retried once with a new token.
        assertEquals(requests + 2, coder.requestCount)
        auth.clockSkewSeconds = 1000
        auth.accessTokenSeconds = -10
        requests = coder.requestCount
        val failure = runCatching { backendCall() }.exceptionOrNull()
        assertTrue(failure!!.message!!.contains("HTTP 401"))
        // The retry fails too, and the count shows only one retry was made.
        assertEquals(requests + 2, coder.requestCount)
    }
}
