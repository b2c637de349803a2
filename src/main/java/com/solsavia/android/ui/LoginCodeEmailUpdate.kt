/*
 * Text-change callback that writes each new e-mail value into emailState via setLoginCodeEmail.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState

internal class LoginCodeEmailUpdate(private val emailState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        setLoginCodeEmail(emailState, it)
    }
}
