/*
 * Sends authenticated JSON requests and opens web sockets against the configured local coder URL,
 * reading the settings and the access token again on every call. The five verb helpers all go
 * through request, which runs executeRequest and, when that throws ExpiredTokenException, forces a
 * token refresh and runs it exactly once more with didRetry set. executeRequest turns OkHttp's
 * callback-based enqueue into a suspending call that resumes with the response text on success and
 * with an exception otherwise.
 */
package com.solsavia.android.network

import com.solsavia.android.auth.OpenbaseAuthRepository
import com.solsavia.android.settings.SettingsRepository
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class OpenbaseApiClient(
    private val httpClient: OkHttpClient,
    private val moshi: Moshi,
    private val settingsRepository: SettingsRepository,
    private val authRepository: OpenbaseAuthRepository,
) {
    /**
     * The untyped Map adapter is cast to a string-keyed map so that request bodies can be
     * serialized as JSON objects.
     */
    @Suppress("UNCHECKED_CAST")
    private val mapAdapter: JsonAdapter<Map<String, Any?>> =
        moshi.adapter(Map::class.java) as JsonAdapter<Map<String, Any?>>
    private val jsonMediaType = "application/json".toMediaType()

    /**
     * Thrown only by executeRequest on a first-attempt 401 that mentions "expired"; request
     * catches it to retry.
     */
    private class ExpiredTokenException(val method: String, val path: String, val body: Map<String, Any?>) : RuntimeException()

    suspend fun get(path: String): String = request("GET", path)
    suspend fun delete(path: String): String = request("DELETE", path)
    suspend fun post(path: String, body: Map<String, Any?> = emptyMap()): String = request("POST", path, body)
    suspend fun patch(path: String, body: Map<String, Any?> = emptyMap()): String = request("PATCH", path, body)
    suspend fun put(path: String, body: Map<String, Any?> = emptyMap()): String = request("PUT", path, body)

    suspend fun webSocket(path: String, listener: WebSocketListener): WebSocket {
        val settings = settingsRepository.settings.first()
        val token = authRepository.accessToken()
        val socketUrl = settings.localCoderUrl.replace("https://", "wss://").replace("http://", "ws://").trimEnd('/') + normalized(path)
        // The token goes in the query string, so for path "ws?a=1" the result ends in "&token=…"
        // and for "ws" it ends in "?token=…".
        val separator = if (path.contains("?")) "&" else "?"
        val builder = Request.Builder()
            .url("$socketUrl${separator}token=$token")
        return httpClient.newWebSocket(builder.build(), listener)
    }

    // On an expired-token response the access token is fetched again and the request is sent once more.
    private suspend fun request(method: String, path: String, body: Map<String, Any?> = emptyMap(), didRetry: Boolean = false): String {
        return try {
            executeRequest(method, path, body, didRetry)
        } catch (error: ExpiredTokenException) {
            // A second expiry is rethrown, which stops the retries from looping.
            if (didRetry) throw error
            // The returned token is not used here, because executeRequest calls accessToken()
            // again when it builds the header.
            authRepository.accessToken(forceRefresh = true)
            executeRequest(method, path, body, true)
        }
    }

    private suspend fun executeRequest(method: String, path: String, body: Map<String, Any?> = emptyMap(), didRetry: Boolean = false): String {
        val settings = settingsRepository.settings.first()
        val token = authRepository.accessToken()
        val url = if (path.startsWith("http://") || path.startsWith("https://")) {
            path
        } else {
            settings.localCoderUrl.trimEnd('/') + normalized(path)
        }

        // Only these methods carry a JSON body; GET and DELETE get a null body.
        val requestBody = if (method in setOf("POST", "PATCH", "PUT")) {
            mapAdapter.toJson(body).toRequestBody(jsonMediaType)
        } else {
            null
        }

        val builder = Request.Builder()
            .url(url)
            .method(method, requestBody)
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer $token")

        return suspendCancellableCoroutine { continuation ->
            val call = httpClient.newCall(builder.build())
            // Cancelling the coroutine also cancels the HTTP call.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // This skips resuming a continuation that has already been cancelled.
                    if (!continuation.isCancelled) continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response; the body is read before the status check so that
                    // error messages can include it.
                    response.use {
                        val responseText = it.body?.string().orEmpty()
                        if (it.isSuccessful) {
                            continuation.resume(responseText)
                            return
                        }
                        // Any other failure becomes an IllegalStateException that holds the status
                        // code and the response text.
                        if (it.code == 401 && !didRetry && responseText.contains("expired", ignoreCase = true)) {
                            continuation.resumeWithException(ExpiredTokenException(method, path, body))
                        } else {
                            continuation.resumeWithException(IllegalStateException("HTTP ${it.code}: $responseText"))
                        }
                    }
                }
            })
        }
    }

    /**
     * A single leading slash is ensured, so "x" becomes "/x" and "/x" stays unchanged.
     */
    private fun normalized(path: String): String = if (path.startsWith("/")) path else "/$path"
}
