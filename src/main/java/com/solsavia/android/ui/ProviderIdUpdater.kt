/*
 * Function object that writes each received string into the provider ID state.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState

internal class ProviderIdUpdater(
  private val providerId: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    providerId.value = it
  }
}
