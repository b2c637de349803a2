/*
 * Writes each value passed in into newEmail, the state the email actions read.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState

internal class NewEmailChangeHandler(
    private val newEmail: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        newEmail.value = newValue
    }
}
