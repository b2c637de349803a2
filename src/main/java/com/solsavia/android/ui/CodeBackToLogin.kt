/*
 * Back action for the login-code card; sets the shared mode state to Login.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState

internal class CodeBackToLogin(private val modeState: MutableState<AuthMode>) : () -> Unit {
    override fun invoke() {
        setAuthMode(modeState, AuthMode.Login)
    }
}
