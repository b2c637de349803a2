/*
 * Shows a button that disconnects one linked provider account, identified by provider id and uid.
 * It renders nothing unless both values are non-blank.
 */
package com.solsavia.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DisconnectProviderButton(
    resolvedProviderId: String,
    resolvedUid: String,
    scope: CoroutineScope,
    container: OpenbaseContainer,
    status: MutableState<String?>,
    providerResponse: MutableState<AllAuthResponse?>,
) {
    if (resolvedProviderId.isNotBlank() && resolvedUid.isNotBlank()) TextButton({
        // The request runs in the caller's scope. On success, status is set and the provider list
        // is refetched into providerResponse. Any failure, including one from the refetch, writes
        // its message to status.
        scope.launch {
            runCatching {
                container.authRepository.disconnectProvider(
                    resolvedProviderId,
                    resolvedUid
                )
            }.mapCatching {
                status.value = "Provider disconnected."; providerResponse.value =
                container.authRepository.getProviders()
            }.onFailure { status.value = it.message }
        }
    }) { Text("Disconnect provider") }
}
