package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Callback for the reset button. Each call launches a new coroutine in scope, so repeated taps run
 * separate resets side by side.
 */
internal class PasswordResetSubmit(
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
            passwordResetRoutine(errorState, passwordState, confirmState, container, keyState, responseState)
        }
    }
}
