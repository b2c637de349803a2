/*
 * Suspending counterpart of the activate action: it disables TOTP, reports success in status and
 * reloads the authenticator list, and the caller supplies the coroutine.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse

internal suspend fun deactivateTotp(
    container: OpenbaseContainer,
    status: MutableState<String?>,
    mfaResponse: MutableState<AllAuthResponse?>,
) {
    runCatching {
        container.authRepository.deactivateTOTP()
    }.mapCatching {
        status.value = "TOTP disabled."
        // A failed refresh lands in status too, replacing "TOTP disabled."
        mfaResponse.value = container.authRepository.getAuthenticators()
    }.onFailure {
        // A null exception message clears status.
        status.value = it.message
    }
}
