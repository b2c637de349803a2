/*
 * Turns a password sign-in into a no-argument UI callback, launching PasswordLoginSubmit with the
 * shared field, error and response states and returning immediately.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PasswordLoginSubmitAction(
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val response: MutableState<AllAuthResponse?>,
    private val container: OpenbaseContainer,
    private val identifier: MutableState<String>,
    private val password: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The launch does not wait for the login, and cancelling the scope cancels a login still
        // in progress.
        scope.launch {
            PasswordLoginSubmit(error, response, container, identifier, password).invoke()
        }
    }
}
