/*
 * Writes each edited password confirmation into its shared text state.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState

internal class PasswordResetConfirmUpdate(
    private val confirm: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        confirm.value = it
    }
}
