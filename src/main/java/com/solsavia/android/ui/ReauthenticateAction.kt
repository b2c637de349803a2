/*
 * Launches a password reauthentication and reports the outcome only through the status text. No
 * other UI state is touched.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReauthenticateAction(
    private val scope: CoroutineScope,
    private val container: OpenbaseContainer,
    private val reauthPassword: MutableState<String>,
    private val status: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching {
                // The password is read when the coroutine body runs, so it reflects the field's
                // value at that moment.
                container.authRepository.reauthenticate(reauthPassword.value)
            }.onSuccess {
                status.value = "Reauthenticated."
            }.onFailure {
                status.value = it.message
            }
        }
    }
}
