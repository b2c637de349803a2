@file:JvmName("OpenbaseAuthRepositoryKt")

package com.solsavia.android.auth

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Returns the body of a 2xx response and throws on any other status.
 */
internal suspend fun OkHttpClient.await(request: Request): String =
    suspendCancellableCoroutine { continuation ->
        val call = newCall(request)
        // Cancelling the coroutine also cancels the HTTP call.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A cancelled call fails with IOException, so that failure is not resumed again.
                if (!continuation.isCancelled) {
                    continuation.resumeWithException(e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A missing body becomes "".
                    val body = it.body?.string().orEmpty()
                    if (it.isSuccessful) {
                        continuation.resume(body)
                    } else {
                        // For example, a 401 becomes "HTTP 401: <body>".
                        continuation.resumeWithException(
                            IllegalStateException("HTTP ${it.code}: $body"),
                        )
                    }
                }
            }
        })
    }
