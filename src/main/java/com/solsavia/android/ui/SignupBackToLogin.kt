/*
 * Back action for the signup card; sets the shared mode state to Login.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState

internal class SignupBackToLogin(private val modeState: MutableState<AuthMode>) : () -> Unit {
    override fun invoke() {
        setAuthMode(modeState, AuthMode.Login)
    }
}
