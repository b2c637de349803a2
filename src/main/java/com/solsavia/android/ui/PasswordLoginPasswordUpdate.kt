/*
 * Writes each edited login password into its shared Compose text state.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState

internal class PasswordLoginPasswordUpdate(
    private val password: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        password.value = it
    }
}
