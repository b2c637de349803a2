/*
 * Function object that writes each received string into the account UID state.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState

internal class AccountUidUpdater(
  private val accountUid: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    accountUid.value = it
  }
}
