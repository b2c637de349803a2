/*
 * Writes each edited new reset password into its shared text state.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState

internal class PasswordResetPasswordUpdate(
    private val password: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        password.value = it
    }
}
