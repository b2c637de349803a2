/*
 * Deletes the sessions whose ids are typed into sessionIds. The work runs as a coroutine in the
 * given scope. The outcome goes to the shared status state, and the refreshed session list goes to
 * sessionResponse.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteSessionsAction(
    private val scope: CoroutineScope,
    private val sessionIds: MutableState<String>,
    private val container: OpenbaseContainer,
    private val status: MutableState<String?>,
    private val sessionResponse: MutableState<AllAuthResponse?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Session ids are entered as a comma-separated list
            val ids = sessionIds.value.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            runCatching { container.authRepository.deleteSessions(ids) }
                .mapCatching {
                    status.value = "Sessions deleted."
                    // Refetch so the shown sessions reflect the deletion; its failure lands in status.
                    sessionResponse.value = container.authRepository.getSessions()
                }.onFailure { status.value = it.message }
        }
    }
}
