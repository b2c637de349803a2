/*
 * When invoked, launches a signup attempt in the given scope. It reads the email, password and
 * username from their states and reports the outcome through the error and response states.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SignupSubmit(
    private val scope: CoroutineScope,
    private val errorState: MutableState<String?>,
    private val container: OpenbaseContainer,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val usernameState: MutableState<String>,
    private val responseState: MutableState<AllAuthResponse?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Clears any earlier error before the new attempt starts.
            setSignupError(errorState, null)
            // runCatching turns a thrown failure into a Result, so the failure is handled below.
            val result = runCatching {
                container.authRepository.signUp(
                    signupEmail(emailState),
                    signupPassword(passwordState),
                    signupUsername(usernameState),
                )
            }
            // initialize runs only after signUp returns normally.
            result
                .onSuccess { container.authRepository.initialize() }
                .onFailure { setSignupError(errorState, it.message) }
            // On failure, getOrNull yields null, so the response state is set to null.
            setSignupResponse(responseState, result.getOrNull())
        }
    }
}
