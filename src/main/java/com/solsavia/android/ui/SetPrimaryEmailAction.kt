package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SetPrimaryEmailAction(
    private val scope: CoroutineScope,
    private val container: OpenbaseContainer,
    private val newEmail: MutableState<String>,
    private val status: MutableState<String?>,
    private val emailResponse: MutableState<AllAuthResponse?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Sends whatever newEmail holds when the coroutine runs; an empty string is not
            // checked here.
            runCatching { container.authRepository.setPrimaryEmailAddress(newEmail.value) }
                .mapCatching {
                    status.value = "Primary email updated."
                    // Reloading after success makes the shown primary address match the server; on
                    // failure, of either call, the old list stays and status shows the message.
                    emailResponse.value = container.authRepository.getEmailAddresses()
                }
                .onFailure { throwable -> status.value = throwable.message }
        }
    }
}
