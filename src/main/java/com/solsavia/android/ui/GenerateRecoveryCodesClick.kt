/*
 * Generates new recovery codes when clicked, in a coroutine on the given scope. A successful
 * response replaces the Compose state mfaResponse. A thrown error's message goes to status
 * instead.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GenerateRecoveryCodesClick(
    private val scope: CoroutineScope,
    private val container: OpenbaseContainer,
    private val mfaResponse: MutableState<AllAuthResponse?>,
    private val status: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val result = runCatching { container.authRepository.generateRecoveryCodes() }
            result.onSuccess { mfaResponse.value = it }
            // The result is either success or failure, so each click writes exactly one of the two
            // states.
            result.exceptionOrNull()?.let { status.value = it.message }
        }
    }
}
