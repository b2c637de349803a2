/*
 * When invoked, launches a lookup of the email verification for the current key. It reports
 * failures and the response through their states. Unlike verifyEmailRoutine, it does not call
 * initialize.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VerifySubmit(
    private val scope: CoroutineScope,
    private val errorState: MutableState<String?>,
    private val container: OpenbaseContainer,
    private val keyState: MutableState<String>,
    private val responseState: MutableState<AllAuthResponse?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            setVerifyError(errorState, null)
            // Catching here sends the failure's message to errorState and leaves null as the
            // response.
            val result = runCatching { container.authRepository.getEmailVerification(verifyKey(keyState)) }
            result.onFailure { setVerifyError(errorState, it.message) }
            setVerifyResponse(responseState, result.getOrNull())
        }
    }
}
