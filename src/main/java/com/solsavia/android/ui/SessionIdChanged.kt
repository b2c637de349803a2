/*
 * Text-change callback that replaces sessionIds with the full new text each time.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState

internal class SessionIdChanged(
    private val sessionIds: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        sessionIds.value = it
    }
}
