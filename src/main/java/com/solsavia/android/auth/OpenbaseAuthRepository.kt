/*
 * Wraps one allauth client and its auth repository so the app has a single entry point for
 * sign-in, sign-up, email, password, session, MFA and provider actions. Most methods pass straight
 * to the client and return its response unchanged. Auth state is read from the repository's flow.
 * accessToken hands back the client's cached JWT, and when that token is missing, near expiry or
 * forced it asks the client to refresh. If the refresh gives no token, it posts the stored session
 * token to a reissue endpoint and stores the new tokens on the client.
 */
package com.solsavia.android.auth

import com.solsavia.android.core.Constants
import com.squareup.moshi.Moshi
import community.openbase.allauth.client.AllAuthClient
import community.openbase.allauth.client.AllAuthResponse
import community.openbase.allauth.client.AuthRepository
import community.openbase.allauth.client.AuthState
import community.openbase.allauth.client.LoginIdentifier
import java.io.IOException
import java.util.Base64
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class OpenbaseAuthRepository(
    private val httpClient: OkHttpClient,
    moshi: Moshi,
) {
    /**
     * The same client backs both the direct calls below and authRepository.
     */
    private val client = AllAuthClient(httpClient)
    private val authRepository = AuthRepository(client)
    private val tokenAdapter = moshi.adapter(TokenPayload::class.java)

    val state: StateFlow<AuthState> = authRepository.state

    suspend fun initialize() {
        // The base URL is set before the repository initializes, in that order.
        client.setup(Constants.ALLAUTH_URL)
        authRepository.initialize()
    }

    suspend fun login(identifier: String, password: String): AllAuthResponse {
        // Any "@" anywhere makes the identifier an email: "a@b" maps to EMAIL and "alice" maps to
        // USERNAME.
        val identifierType = if (identifier.contains("@")) {
            LoginIdentifier.EMAIL
        } else {
            LoginIdentifier.USERNAME
        }
        return client.login(identifier, password, identifierType)
    }

    suspend fun signUp(
        email: String,
        password: String,
        username: String?,
    ): AllAuthResponse {
        return client.signUp(
            email = email,
            password = password,
            username = username?.takeIf { it.isNotBlank() },
        )
    }

    suspend fun requestLoginCode(email: String): AllAuthResponse =
        client.requestLoginCode(email)

    suspend fun confirmLoginCode(code: String): AllAuthResponse =
        client.confirmLoginCode(code)

    suspend fun requestPasswordReset(email: String): AllAuthResponse =
        client.requestPasswordReset(email)

    suspend fun getPasswordReset(key: String): AllAuthResponse =
        client.getPasswordReset(key)

    suspend fun resetPassword(key: String, password: String): AllAuthResponse =
        client.resetPassword(key, password)

    suspend fun getEmailVerification(key: String): AllAuthResponse =
        client.getEmailVerification(key)

    suspend fun verifyEmail(key: String): AllAuthResponse =
        client.verifyEmail(key)

    suspend fun getEmailAddresses(): AllAuthResponse =
        client.getEmailAddresses()

    suspend fun addEmailAddress(email: String): AllAuthResponse =
        client.addEmailAddress(email)

    suspend fun deleteEmailAddress(email: String): AllAuthResponse =
        client.deleteEmailAddress(email)

    suspend fun setPrimaryEmailAddress(email: String): AllAuthResponse =
        client.setPrimaryEmailAddress(email)

    suspend fun requestEmailVerification(email: String): AllAuthResponse =
        client.requestEmailVerification(email)

    suspend fun changePassword(
        currentPassword: String?,
        newPassword: String,
    ): AllAuthResponse = client.changePassword(
        currentPassword = currentPassword?.takeIf { it.isNotBlank() },
        newPassword = newPassword,
    )

    suspend fun reauthenticate(password: String): AllAuthResponse =
        client.reauthenticate(password)

    suspend fun getSessions(): AllAuthResponse = client.getSessions()

    suspend fun deleteSessions(ids: List<String>): AllAuthResponse =
        client.deleteSessions(ids)

    suspend fun getAuthenticators(): AllAuthResponse = client.getAuthenticators()

    suspend fun getTOTPAuthenticator(): AllAuthResponse =
        client.getTOTPAuthenticator()

    suspend fun activateTOTP(code: String): AllAuthResponse =
        client.activateTOTP(code)

    suspend fun deactivateTOTP(): AllAuthResponse =
        client.deactivateTOTP()

    suspend fun authenticateTOTP(code: String): AllAuthResponse =
        client.authenticateTOTP(code)

    suspend fun authenticateWithRecoveryCode(code: String): AllAuthResponse =
        client.authenticateWithRecoveryCode(code)

    suspend fun trustDevice(): AllAuthResponse = client.trustDevice()

    suspend fun getRecoveryCodes(): AllAuthResponse =
        client.getRecoveryCodes()

    suspend fun generateRecoveryCodes(): AllAuthResponse =
        client.generateRecoveryCodes()

    suspend fun getWebAuthnAuthenticators(): AllAuthResponse =
        client.getWebAuthnAuthenticators()

    suspend fun getProviders(): AllAuthResponse = client.getProviders()

    suspend fun disconnectProvider(
        providerId: String,
        accountUid: String,
    ): AllAuthResponse =
        client.disconnectProvider(providerId, accountUid)

    suspend fun logout() {
        client.logout()
    }

    /**
     * Returns the cached token unless it expires within 60 seconds, or [forceRefresh] asks for a
     * new one (the server said it expired). A token that cannot be parsed is returned as is.
     */
    suspend fun accessToken(forceRefresh: Boolean = false): String {
        val current = client.jwtAccessToken
        // A null cached token always takes the refresh path, even when forceRefresh is false.
        if (current != null && !forceRefresh && !shouldRefresh(current)) {
            return current
        }

        return refreshOrReissueAccessToken()
    }

    private suspend fun refreshOrReissueAccessToken(): String {
        // Any exception from the refresh is turned into null, so every refresh failure falls back
        // to the session reissue.
        val refreshed = runCatching { client.refreshJWT() }.getOrNull()
        // The token is read from data.access_token first and then from meta.access_token. A blank
        // or missing value in both places triggers a reissue.
        val refreshedToken = refreshed
            ?.stringAt("data", "access_token")
            ?: refreshed?.stringAt("meta", "access_token")
        if (!refreshedToken.isNullOrBlank()) {
            return refreshedToken
        }

        return reissueTokensFromSession()
    }

    private suspend fun reissueTokensFromSession(): String {
        // Without a stored session token this throws IllegalStateException with the sign-in
        // message.
        val sessionToken = client.readSessionToken()
            ?: error("No Openbase session available. Sign in again to continue.")

        // The request is a POST with an empty body and authenticates only through the
        // X-Session-Token header.
        val request = Request.Builder()
            .url(Constants.TOKEN_REISSUE_URL)
            .post(ByteArray(0).toRequestBody())
            .header("Accept", "application/json")
            .header("X-Session-Token", sessionToken)
            .build()

        // HTTP errors and I/O failures from await propagate out of accessToken.
        val response = httpClient.await(request)
        // A JSON null body parses to null and raises the error below.
        val payload = tokenAdapter.fromJson(response)
            ?: error("Openbase token reissue returned an invalid response.")
        // The new token is cached on the client, so the next accessToken call returns it without a
        // network call. The refresh token may be null and is passed on as is.
        client.jwtAccessToken = payload.accessToken
        client.writeRefreshToken(payload.refreshToken)
        return payload.accessToken
    }

    // True when the JWT's "exp" claim is within 60 seconds of now or already past.
    private fun shouldRefresh(token: String): Boolean {
        val pieces = token.split(".")
        // A token without exactly three dot-separated parts is treated as fresh.
        if (pieces.size != 3) return false
        return runCatching {
            // JWT segments are base64url without padding, and the URL decoder accepts that form.
            val payload = String(Base64.getUrlDecoder().decode(pieces[1]), Charsets.UTF_8)
            // A missing or non-numeric exp becomes 0, which never triggers a refresh.
            val exp = JSONObject(payload).optLong("exp", 0L)
            // With exp=1000, a time of 940 seconds gives 940<=940, so it refreshes. A time of 939
            // does not. Any decode or parse failure returns false.
            exp > 0 && (exp - 60L) <= (System.currentTimeMillis() / 1000L)
        }.getOrDefault(false)
    }

}

/**
 * Turns OkHttp's callback call into a suspend call that returns the body text of a 2xx response.
 * Cancelling the coroutine cancels the HTTP call.
 */
internal suspend fun OkHttpClient.await(request: Request): String =
    suspendCancellableCoroutine { continuation ->
        val call = newCall(request)
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Cancelling the call can trigger onFailure, and the continuation is then already
                // cancelled, so it is not resumed.
                if (!continuation.isCancelled) {
                    continuation.resumeWithException(e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response. A missing body reads as an empty string.
                response.use {
                    val body = it.body?.string().orEmpty()
                    if (it.isSuccessful) {
                        continuation.resume(body)
                    } else {
                        // A non-2xx status fails with IllegalStateException carrying the code and
                        // the body, e.g. "HTTP 401: {...}".
                        continuation.resumeWithException(
                            IllegalStateException("HTTP ${it.code}: $body"),
                        )
                    }
                }
            }
        })
    }
