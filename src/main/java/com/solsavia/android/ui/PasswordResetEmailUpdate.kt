/*
 * Writes each edited reset email address into its shared text state.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState

internal class PasswordResetEmailUpdate(private val email: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        email.value = it
    }
}
