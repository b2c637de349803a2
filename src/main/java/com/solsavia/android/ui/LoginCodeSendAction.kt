/*
 * Runs the code request in the supplied scope after clearing any earlier error. It then stores
 * either the returned response or the failure message in the states it was given.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Requests a sign-in code for the entered e-mail; on failure the error is shown and the response cleared.
internal class LoginCodeSendAction(
    private val scope: CoroutineScope,
    private val errorState: MutableState<String?>,
    private val container: OpenbaseContainer,
    private val emailState: MutableState<String>,
    private val responseState: MutableState<AllAuthResponse?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            setLoginCodeError(errorState, null)
            // Any exception thrown by requestLoginCode goes to onFailure instead of leaving the
            // coroutine, so a failed request only updates state.
            runCatching { container.authRepository.requestLoginCode(readLoginCodeEmail(emailState)) }
                .onSuccess { response ->
                    setLoginCodeResponse(responseState, response)
                }
                .onFailure { error ->
                    setLoginCodeError(errorState, error.message)
                    // Clearing the response on failure stops an earlier successful response from
                    // showing alongside the new error.
                    setLoginCodeResponse(responseState, null)
                }
        }
    }
}
