/*
 * Copies each value it receives into the shared TOTP code state, as a change callback.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState

internal class TotpCodeChangeAction(
    private val totpCode: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        totpCode.value = it
    }
}
