/*
 * Adds the address held in newEmail on the server, then reloads the email list. It is a
 * no-argument callback, and each invoke launches one coroutine in the given scope. Results and
 * errors go to the shared status and emailResponse states.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddEmailAction(
    private val scope: CoroutineScope,
    private val container: OpenbaseContainer,
    private val newEmail: MutableState<String>,
    private val status: MutableState<String?>,
    private val emailResponse: MutableState<AllAuthResponse?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching { container.authRepository.addEmailAddress(newEmail.value) }
                .mapCatching {
                    // If the reload then throws, onFailure replaces this text with the exception's
                    // message, which may be null.
                    status.value = "Email added."
                    // The list is fetched again only on success; on failure, of either call, it
                    // keeps its old value.
                    emailResponse.value = container.authRepository.getEmailAddresses()
                }
                .onFailure { throwable -> status.value = throwable.message }
        }
    }
}
