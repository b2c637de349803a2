/*
 * Sends the TOTP code from Compose state to the server when invoked. On success it reloads the
 * authenticator list, so the UI sees the change. Being a no-argument function, it can serve
 * directly as a click handler.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ActivateTotpAction(
    private val scope: CoroutineScope,
    private val container: OpenbaseContainer,
    private val totpCode: MutableState<String>,
    private val status: MutableState<String?>,
    private val mfaResponse: MutableState<AllAuthResponse?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching {
                // The code is read when the coroutine body runs, not when the action is built.
                container.authRepository.activateTOTP(totpCode.value)
            }.mapCatching {
                status.value = "TOTP updated."
                // A failed refresh lands in status too, replacing "TOTP updated."
                mfaResponse.value = container.authRepository.getAuthenticators()
            }.onFailure {
                // A null exception message clears status instead of keeping the old text.
                status.value = it.message
            }
        }
    }
}
