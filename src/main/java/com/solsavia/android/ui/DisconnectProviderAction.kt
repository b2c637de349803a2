/*
 * Asks the server to disconnect the account named by providerId and accountUid, then reloads the
 * provider list into providerResponse. Each invoke launches one coroutine in the given scope, and
 * the outcome text goes to status.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DisconnectProviderAction(
    private val scope: CoroutineScope,
    private val container: OpenbaseContainer,
    private val providerId: MutableState<String>,
    private val accountUid: MutableState<String>,
    private val status: MutableState<String?>,
    private val providerResponse: MutableState<AllAuthResponse?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching {
                // Both ids are passed through as they stand, with no check for blank values.
                container.authRepository.disconnectProvider(
                    providerId.value,
                    accountUid.value,
                )
            }.mapCatching {
                // A failing reload replaces this text with the exception's message, possibly null.
                status.value = "Provider disconnected."
                // The provider list is reloaded only after a successful disconnect; a failure, of
                // either call, leaves it unchanged.
                providerResponse.value = container.authRepository.getProviders()
            }.onFailure { throwable ->
                status.value = throwable.message
            }
        }
    }
}
