/*
 * Callable that hands each new username value, together with its held state, to setSignupUsername.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState

internal class SignupUsernameChange(
    private val usernameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setSignupUsername(usernameState, value)
    }
}
