/*
 * Suspending email verification using the key read from keyState. It clears the error, calls
 * verifyEmail, and calls initialize only when that succeeds.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse

internal suspend fun verifyEmailRoutine(
    errorState: MutableState<String?>,
    container: OpenbaseContainer,
    keyState: MutableState<String>,
    responseState: MutableState<AllAuthResponse?>,
) {
    setVerifyError(errorState, null)
    val result = runCatching { container.authRepository.verifyEmail(verifyKey(keyState)) }
    result
        .onSuccess { container.authRepository.initialize() }
        .onFailure { setVerifyError(errorState, it.message) }
    // A failed call leaves null in the response state, with its message in the error state.
    setVerifyResponse(responseState, result.getOrNull())
}
