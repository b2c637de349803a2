/*
 * Asks the auth repository to send a password reset for the entered email, and reports either the
 * failure message or the response through shared Compose states.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse

internal class PasswordResetRequest(
    private val error: MutableState<String?>,
    private val container: OpenbaseContainer,
    private val email: MutableState<String>,
    private val response: MutableState<AllAuthResponse?>,
) {
    suspend operator fun invoke() {
        error.value = null
        val result = runCatching {
            container.authRepository.requestPasswordReset(email.value)
        }
        result.exceptionOrNull()?.let { error.value = it.message }
        // When the request fails, this clears any earlier response to null.
        response.value = result.getOrNull()
    }
}
