/*
 * Fetches the existing recovery codes through the auth repository in a launched coroutine. On
 * success the response replaces mfaResponse. On failure, mfaResponse keeps its previous value and
 * the error message is written to status.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoadRecoveryCodesClick(
    private val scope: CoroutineScope,
    private val container: OpenbaseContainer,
    private val mfaResponse: MutableState<AllAuthResponse?>,
    private val status: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val result = runCatching { container.authRepository.getRecoveryCodes() }
            result.onSuccess { mfaResponse.value = it }
            // Status is never cleared on success, so an earlier error message stays visible.
            result.exceptionOrNull()?.let { status.value = it.message }
        }
    }
}
