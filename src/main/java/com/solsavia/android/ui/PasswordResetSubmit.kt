/*
 * Sets a new password using a reset key. PasswordResetSubmitAction launches PasswordResetSubmit in
 * a coroutine, and that class checks the confirmation and calls the repository. After a successful
 * reset it calls initialize on the repository before it publishes the response. Failures go to the
 * shared error state, so the screen ends up with either a message or a response.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PasswordResetSubmitAction(
    private val scope: CoroutineScope,
    private val errorState: MutableState<String?>,
    private val passwordState: MutableState<String>,
    private val confirmState: MutableState<String>,
    private val container: OpenbaseContainer,
    private val keyState: MutableState<String>,
    private val responseState: MutableState<AllAuthResponse?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            PasswordResetSubmit(errorState, passwordState, confirmState, container, keyState, responseState).invoke()
        }
    }
}

internal class PasswordResetSubmit(
    private val error: MutableState<String?>,
    private val password: MutableState<String>,
    private val confirm: MutableState<String>,
    private val container: OpenbaseContainer,
    private val key: MutableState<String>,
    private val response: MutableState<AllAuthResponse?>,
) {
    suspend operator fun invoke() {
        error.value = null
        // A mismatch stops before any network call and leaves the previous response unchanged.
        if (password.value != confirm.value) {
            error.value = "Passwords do not match"
            return
        }
        val result = runCatching {
            container.authRepository.resetPassword(
                key.value,
                password.value,
            )
        }
        // Reload the session state once the reset went through
        if (result.isSuccess) {
            container.authRepository.initialize()
        }
        // A failure also sets response to null below. If the exception has no message, error stays
        // null.
        result.exceptionOrNull()?.let { error.value = it.message }
        response.value = result.getOrNull()
    }
}
