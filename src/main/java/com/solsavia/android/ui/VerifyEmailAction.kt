package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VerifyEmailAction(
    private val scope: CoroutineScope,
    private val errorState: MutableState<String?>,
    private val container: OpenbaseContainer,
    private val keyState: MutableState<String>,
    private val responseState: MutableState<AllAuthResponse?>
) : () -> Unit {
    /**
     * Returns immediately; every call launches another verifyEmailRoutine coroutine in scope, and nothing
     * stops several from running at once.
     */
    override fun invoke() {
        scope.launch {
            verifyEmailRoutine(errorState, container, keyState, responseState)
        }
    }
}
