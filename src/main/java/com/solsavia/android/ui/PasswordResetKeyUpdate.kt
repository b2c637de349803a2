/*
 * Writes each edited reset key into its shared text state.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState

internal class PasswordResetKeyUpdate(private val key: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        key.value = it
    }
}
