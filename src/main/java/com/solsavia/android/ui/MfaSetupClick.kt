/*
 * Loads the account's authenticators when clicked, by calling the auth repository inside a
 * coroutine on the given scope. The returned response is stored in mfaResponse. Any exception's
 * message is stored in status and leaves mfaResponse unchanged.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MfaSetupClick(
    private val scope: CoroutineScope,
    private val container: OpenbaseContainer,
    private val status: MutableState<String?>,
    private val mfaResponse: MutableState<AllAuthResponse?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val result = runCatching { container.authRepository.getAuthenticators() }
            result.onSuccess { mfaResponse.value = it }
            result.exceptionOrNull()?.let { status.value = it.message }
        }
    }
}
