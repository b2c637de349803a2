/*
 * Deletes one session when clicked. A coroutine on the given scope asks the auth repository to
 * delete this session's id. On success it sets a status message and reloads the session list into
 * sessionResponse. Any error message goes to status instead.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteSessionClick(
    private val scope: CoroutineScope,
    private val container: OpenbaseContainer,
    private val session: Map<String, Any?>,
    private val status: MutableState<String?>,
    private val sessionResponse: MutableState<AllAuthResponse?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The single "id" entry is wrapped in a one-element list, so each click deletes
            // exactly one session.
            val result = runCatching { container.authRepository.deleteSessions(listOf(stringValue(session, "id"))) }
            if (result.isSuccess) {
                status.value = "Session deleted."
                // Reload the session list after a successful delete; a failed reload shows in status.
                runCatching { container.authRepository.getSessions() }
                    .onSuccess { sessionResponse.value = it }
                    .onFailure { status.value = it.message }
            }
            // A failed delete skips the reload, so the shown list keeps its old contents.
            result.exceptionOrNull()?.let { status.value = it.message }
        }
    }
}
