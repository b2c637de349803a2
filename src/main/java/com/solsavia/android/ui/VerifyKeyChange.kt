/*
 * Callable that hands each new verification key, together with its held state, to setVerifyKey.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState

internal class VerifyKeyChange(
    private val keyState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setVerifyKey(keyState, value)
    }
}
