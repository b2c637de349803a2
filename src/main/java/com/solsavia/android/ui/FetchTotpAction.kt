/*
 * Launches a load of the TOTP authenticator and stores the response in Compose state for the UI.
 * As a no-argument function, it fits a click handler.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FetchTotpAction(
    private val scope: CoroutineScope,
    private val container: OpenbaseContainer,
    private val mfaResponse: MutableState<AllAuthResponse?>,
    private val status: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching {
                container.authRepository.getTOTPAuthenticator()
            }.onSuccess {
                mfaResponse.value = it
            }.onFailure {
                // On failure the earlier response stays in place, and only status changes.
                status.value = it.message
            }
        }
    }
}
