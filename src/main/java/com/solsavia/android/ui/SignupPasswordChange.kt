/*
 * Callable that hands each new password value, together with its held state, to setSignupPassword.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState

internal class SignupPasswordChange(
    private val passwordState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setSignupPassword(passwordState, value)
    }
}
