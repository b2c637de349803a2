/*
 * Text-change callback that stores each typed code value in codeState via setLoginCodeValue.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState

internal class LoginCodeValueUpdate(private val codeState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        setLoginCodeValue(codeState, it)
    }
}
