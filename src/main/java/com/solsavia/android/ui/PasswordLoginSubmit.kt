package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse

internal class PasswordLoginSubmit(
    private val error: MutableState<String?>,
    private val response: MutableState<AllAuthResponse?>,
    private val container: OpenbaseContainer,
    private val identifier: MutableState<String>,
    private val password: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Clear both so a stale error or response from an earlier attempt never shows.
        error.value = null
        response.value = null
        val result = runCatching {
            // The answer is shown, e.g. a second factor the sign-in still waits for.
            response.value = container.authRepository.login(
                identifier.value,
                password.value,
            )
        }
        // Reload the session state once the login went through
        if (result.isSuccess) {
            container.authRepository.initialize()
        }
        // An exception without a message leaves error null.
        result.exceptionOrNull()?.let { error.value = it.message }
    }
}
