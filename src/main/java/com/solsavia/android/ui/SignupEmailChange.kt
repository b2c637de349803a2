/*
 * Callable that hands each new email value, together with its held state, to setSignupEmail.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState

internal class SignupEmailChange(
    private val emailState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setSignupEmail(emailState, value)
    }
}
