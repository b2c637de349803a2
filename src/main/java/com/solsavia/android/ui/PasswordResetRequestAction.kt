/*
 * Wraps the password-reset request as a no-argument UI callback that launches PasswordResetRequest
 * in the supplied scope with the shared email, error and response states.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PasswordResetRequestAction(
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val container: OpenbaseContainer,
    private val email: MutableState<String>,
    private val response: MutableState<AllAuthResponse?>,
) : () -> Unit {
    override fun invoke() {
        // Each call starts a separate request.
        scope.launch {
            PasswordResetRequest(error, container, email, response).invoke()
        }
    }
}
