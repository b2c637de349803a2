package community.openbase.allauth.client

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the [AuthState] of [client]'s session. It follows every [AuthChangeEvent] the client tells
 * of, so logins and logouts made through the client show here too.
 */
public class AuthRepository(private val client: AllAuthClient) {
    private val _state = MutableStateFlow(AuthState())
    public val state: StateFlow<AuthState> = _state.asStateFlow()

    init {
        client.addAuthChangeListener { _, response -> _state.value = stateOf(response) }
    }

    /**
     * Asks the server for the session; its answer reaches the state as the client tells of it, so
     * one that a login or logout overtook changes nothing. A failure leaves a signed-out state with
     * its message; a cancelled caller changes nothing.
     */
    public suspend fun initialize() {
        try {
            client.getSession()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            _state.value = AuthState(error = failure.message ?: failure.toString())
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun stateOf(response: AllAuthResponse): AuthState {
        if (response.meta["is_authenticated"] == true) {
            return AuthState(isAuthenticated = true, user = (response.data as? Map<String, Any?>)?.get("user") as? Map<String, Any?>)
        }
        val flows = (response.data as? Map<String, Any?>)?.get("flows") as? List<Map<String, Any?>>
        return AuthState(pendingFlows = flows.orEmpty().filter { it["is_pending"] == true }.mapNotNull { it["id"] as? String })
    }
}
