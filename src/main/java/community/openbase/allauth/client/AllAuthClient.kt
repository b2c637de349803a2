package community.openbase.allauth.client

import com.squareup.moshi.Moshi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Talks to a django-allauth headless server as an app client: the session travels in the
 * X-Session-Token header, and JWT access and refresh tokens are taken from any answer's meta.
 * A 401 is an answer (signed out, or a flow pending); 400 and the other failures raise
 * [AllAuthException]s. Call [setup] before anything else.
 */
public class AllAuthClient(private val httpClient: OkHttpClient) {
    private val jsonAdapter = Moshi.Builder().build().adapter(Any::class.java)
    private val jsonMediaType = "application/json".toMediaType()
    private val listeners = mutableListOf<(AuthChangeEvent, AllAuthResponse) -> Unit>()
    private var baseUrl: HttpUrl? = null
    private var sessionToken: String? = null
    private var refreshToken: String? = null
    private var isAuthenticated = false
    /** Counts the sessions this client has been handed or has been asked to end. */
    @Volatile private var session = 0

    /** The JWT access token of the last answer that carried one. */
    public var jwtAccessToken: String? = null

    /** Keeps [url] as the base of every call; a malformed one raises [AllAuthException.InvalidUrl]. */
    public fun setup(url: String) {
        baseUrl = url.toHttpUrlOrNull() ?: throw AllAuthException.InvalidUrl()
    }

    /** Told of each login, logout and flow change, with the answer that showed it. */
    public fun addAuthChangeListener(listener: (AuthChangeEvent, AllAuthResponse) -> Unit) {
        listeners += listener
    }

    public fun readSessionToken(): String? = sessionToken

    public fun writeRefreshToken(token: String?) {
        refreshToken = token
    }

    public suspend fun getSession(): AllAuthResponse = request("GET", "auth/session")

    /** Ends the session on the server and forgets every token. */
    public suspend fun logout(): AllAuthResponse {
        synchronized(this) { session++ }
        val response = request("DELETE", "auth/session")
        sessionToken = null
        refreshToken = null
        jwtAccessToken = null
        return response
    }

    public suspend fun login(identifier: String, password: String, identifierType: LoginIdentifier): AllAuthResponse =
        request("POST", "auth/login", mapOf(identifierType.field to identifier, "password" to password))

    public suspend fun signUp(email: String, password: String, username: String?): AllAuthResponse =
        request("POST", "auth/signup", mapOf("email" to email, "password" to password, "username" to username))

    public suspend fun requestLoginCode(email: String): AllAuthResponse =
        request("POST", "auth/code/request", mapOf("email" to email))

    public suspend fun confirmLoginCode(code: String): AllAuthResponse =
        request("POST", "auth/code/confirm", mapOf("code" to code))

    public suspend fun requestPasswordReset(email: String): AllAuthResponse =
        request("POST", "auth/password/request", mapOf("email" to email))

    public suspend fun getPasswordReset(key: String): AllAuthResponse =
        request("GET", "auth/password/reset", headers = mapOf("X-Password-Reset-Key" to key))

    public suspend fun resetPassword(key: String, password: String): AllAuthResponse =
        request("POST", "auth/password/reset", mapOf("key" to key, "password" to password))

    public suspend fun getEmailVerification(key: String): AllAuthResponse =
        request("GET", "auth/email/verify", headers = mapOf("X-Email-Verification-Key" to key))

    public suspend fun verifyEmail(key: String): AllAuthResponse =
        request("POST", "auth/email/verify", mapOf("key" to key))

    public suspend fun reauthenticate(password: String): AllAuthResponse =
        request("POST", "auth/reauthenticate", mapOf("password" to password))

    public suspend fun authenticateTOTP(code: String): AllAuthResponse =
        request("POST", "auth/2fa/authenticate", mapOf("code" to code))

    public suspend fun authenticateWithRecoveryCode(code: String): AllAuthResponse =
        request("POST", "auth/2fa/authenticate", mapOf("code" to code))

    public suspend fun trustDevice(): AllAuthResponse = request("POST", "auth/2fa/trust", mapOf("trust" to true))

    public suspend fun getSessions(): AllAuthResponse = request("GET", "auth/sessions")

    public suspend fun deleteSessions(ids: List<String>): AllAuthResponse =
        request("DELETE", "auth/sessions", mapOf("sessions" to ids))

    public suspend fun getEmailAddresses(): AllAuthResponse = request("GET", "account/email")

    public suspend fun addEmailAddress(email: String): AllAuthResponse =
        request("POST", "account/email", mapOf("email" to email))

    public suspend fun requestEmailVerification(email: String): AllAuthResponse =
        request("PUT", "account/email", mapOf("email" to email))

    public suspend fun setPrimaryEmailAddress(email: String): AllAuthResponse =
        request("PATCH", "account/email", mapOf("email" to email, "primary" to true))

    public suspend fun deleteEmailAddress(email: String): AllAuthResponse =
        request("DELETE", "account/email", mapOf("email" to email))

    public suspend fun changePassword(currentPassword: String?, newPassword: String): AllAuthResponse =
        request("POST", "account/password/change", mapOf("current_password" to currentPassword, "new_password" to newPassword))

    public suspend fun getAuthenticators(): AllAuthResponse = request("GET", "account/authenticators")

    /** The server answers 404 with meta.secret and meta.totp_url while no TOTP is active. */
    public suspend fun getTOTPAuthenticator(): AllAuthResponse = request("GET", "account/authenticators/totp")

    public suspend fun activateTOTP(code: String): AllAuthResponse =
        request("POST", "account/authenticators/totp", mapOf("code" to code))

    public suspend fun deactivateTOTP(): AllAuthResponse = request("DELETE", "account/authenticators/totp")

    public suspend fun getRecoveryCodes(): AllAuthResponse = request("GET", "account/authenticators/recovery-codes")

    public suspend fun generateRecoveryCodes(): AllAuthResponse =
        request("POST", "account/authenticators/recovery-codes", emptyMap())

    /** The authenticators answer with only the webauthn ones in data. */
    public suspend fun getWebAuthnAuthenticators(): AllAuthResponse {
        val response = getAuthenticators()
        val webAuthn = (response.data as? List<*>).orEmpty().filter { (it as? Map<*, *>)?.get("type") == "webauthn" }
        return AllAuthResponse(response.status, response.body + ("data" to webAuthn))
    }

    public suspend fun getProviders(): AllAuthResponse = request("GET", "account/providers")

    public suspend fun disconnectProvider(providerId: String, accountUid: String): AllAuthResponse =
        request("DELETE", "account/providers", mapOf("provider" to providerId, "account" to accountUid))

    /** Trades the refresh token for new access and refresh tokens, and keeps them. */
    public suspend fun refreshJWT(): AllAuthResponse {
        val token = refreshToken ?: throw AllAuthException.ApiError("No refresh token.")
        val response = request("POST", "tokens/refresh", mapOf("refresh_token" to token))
        response.stringAt("data", "access_token")?.let { jwtAccessToken = it }
        response.stringAt("data", "refresh_token")?.let { refreshToken = it }
        return response
    }

    private suspend fun request(
        method: String,
        path: String,
        body: Map<String, Any?>? = null,
        headers: Map<String, String> = emptyMap(),
    ): AllAuthResponse {
        val url = (baseUrl ?: throw AllAuthException.InvalidUrl()).newBuilder().addPathSegments(path).build()
        val builder = Request.Builder()
            .url(url)
            .method(method, body?.let { jsonAdapter.toJson(it.filterValues { value -> value != null }).toRequestBody(jsonMediaType) })
            .header("Accept", "application/json")
        sessionToken?.let { builder.header("X-Session-Token", it) }
        headers.forEach { (name, value) -> builder.header(name, value) }
        val sentIn = session
        val (status, text) = withContext(Dispatchers.IO) {
            httpClient.newCall(builder.build()).execute().use { it.code to it.body?.string().orEmpty() }
        }
        @Suppress("UNCHECKED_CAST")
        val json = runCatching { jsonAdapter.fromJson(text) as Map<String, Any> }
            .getOrElse { throw AllAuthException.InvalidResponse(it) }
        val response = AllAuthResponse(status, json)
        if (status == 410) {
            sessionToken = null
            throw AllAuthException.SessionExpired()
        }
        if (status >= 400 && status != 401 && status != 404) {
            val errors = (json["errors"] as? List<*>).orEmpty().mapNotNull { it as? Map<*, *> }
                .map { AllAuthFieldError(it["param"] as? String, it["message"]?.toString().orEmpty()) }
            throw AllAuthException.ApiError(errors.joinToString(" ") { it.message }.ifBlank { "HTTP $status" })
        }
        synchronized(this) {
            // An answer to a call sent before a login was answered, or a logout asked, no longer
            // speaks of the session.
            if (session != sentIn) return response
            response.stringAt("meta", "session_token")?.let { if (it != sessionToken) session++; sessionToken = it }
            response.stringAt("meta", "access_token")?.let { jwtAccessToken = it }
            response.stringAt("meta", "refresh_token")?.let { refreshToken = it }
            tellAuthChange(response)
        }
        return response
    }

    /** Answers that speak of the session (meta.is_authenticated, or a 401) are told to listeners. */
    private fun tellAuthChange(response: AllAuthResponse) {
        val authenticated = response.meta["is_authenticated"] ?: if (response.status == 401) false else return
        val event = when {
            authenticated == true -> AuthChangeEvent.LOGGED_IN
            isAuthenticated -> AuthChangeEvent.LOGGED_OUT
            else -> AuthChangeEvent.FLOW_UPDATED
        }
        isAuthenticated = authenticated == true
        listeners.forEach { it(event, response) }
    }
}
