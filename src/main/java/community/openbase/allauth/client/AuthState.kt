package community.openbase.allauth.client

/**
 * What the server last said of the session: signed in with [user], or signed out with the ids of
 * any [pendingFlows] (e.g. "mfa_authenticate"). [error] holds why the server could not be asked.
 */
public data class AuthState(
    val isAuthenticated: Boolean = false,
    val user: Map<String, Any?>? = null,
    val pendingFlows: List<String> = emptyList(),
    val error: String? = null,
)
