/*
 * Renders the actions for one email entry. Make primary and remove appear only when the entry is
 * not primary, and verify appears only when it is unverified. Each click launches a coroutine on
 * the given scope that calls the container's auth repository. The outcome is reported through the
 * shared status state, and a removal also reloads the address list into emailResponse.
 */
package com.solsavia.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EmailActionButtons(
  private val email: Map<String, Any?>,
  private val scope: CoroutineScope,
  private val container: OpenbaseContainer,
  private val status: MutableState<String?>,
  private val emailResponse: MutableState<AllAuthResponse?>,
) {
  @Composable
  operator fun invoke() {
    if (!boolValue(email, "primary")) {
      TextButton(
          onClick = {
            scope.launch { setPrimaryEmail(container, email, status, emailResponse) }
          },
      ) {
        Text("Make primary")
      }
    }
    if (!boolValue(email, "verified")) {
      TextButton(
          onClick = {
            scope.launch {
              // runCatching turns a thrown request error into a failure, so its message replaces
              // the status instead of escaping the coroutine.
              runCatching {
                container.authRepository.requestEmailVerification(stringValue(email, "email"))
              }
                  .onSuccess { status.value = "Verification requested." }
                  .onFailure { status.value = it.message }
            }
          },
      ) {
        Text("Verify")
      }
    }
    if (!boolValue(email, "primary")) {
      TextButton(
          onClick = {
            scope.launch {
              // A failed delete skips mapCatching, so the list is not reloaded and status holds
              // the error message.
              runCatching {
                container.authRepository.deleteEmailAddress(stringValue(email, "email"))
              }
                  .mapCatching {
                    status.value = "Email removed."
                    // Reload the address list after a successful removal; its failure lands in status.
                    emailResponse.value = container.authRepository.getEmailAddresses()
                  }
                  .onFailure { status.value = it.message }
            }
          },
      ) {
        Text("Remove")
      }
    }
  }
}
