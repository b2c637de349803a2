/*
 * Wraps the thread REST endpoints and a per-thread WebSocket behind suspend calls. Responses are
 * decoded with Moshi adapters that are built once per repository. connectThread hands each
 * incoming socket text to handleSocketMessage, which reads the message type and routes the payload
 * to the matching caller callback. The class holds no mutable state.
 */
package com.solsavia.android.threads

import com.solsavia.android.network.OpenbaseApiClient
import com.solsavia.android.network.OpenbaseWebSocketListener
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import okhttp3.WebSocket

class ThreadsRepository(
    private val apiClient: OpenbaseApiClient,
    moshi: Moshi,
) {
    private val listAdapter: JsonAdapter<CodingThreadListResponse> =
        moshi.adapter(CodingThreadListResponse::class.java)
    private val threadAdapter: JsonAdapter<CodingThread> =
        moshi.adapter(CodingThread::class.java)
    private val turnAdapter: JsonAdapter<CodingThreadTurn> =
        moshi.adapter(CodingThreadTurn::class.java)

    /**
     * A non-null path replaces the whole URL, so pageSize is then ignored. A body that decodes to
     * null yields an empty CodingThreadListResponse instead of an error.
     */
    suspend fun listThreads(pageSize: Int = 25, path: String? = null): CodingThreadListResponse {
        val response = apiClient.get(path ?: "/api/threads/?page_size=$pageSize")
        return listAdapter.fromJson(response) ?: CodingThreadListResponse()
    }

    suspend fun loadThread(threadId: String): CodingThread {
        val response = apiClient.get("/api/threads/$threadId/")
        return threadAdapter.fromJson(response) ?: throw IllegalArgumentException("Thread response was empty.")
    }

    suspend fun createThread(directory: String): String? {
        val response = apiClient.post(
            path = "/api/threads/",
            body = mapOf("directory" to directory),
        )
        // The new id is read with a regex instead of Moshi, so this returns null when the response
        // has no string "thread_id" field.
        return Regex("\"thread_id\"\\s*:\\s*\"([^\"]+)\"").find(response)?.groupValues?.getOrNull(1)
    }

    suspend fun archiveThread(threadId: String) {
        apiClient.delete("/api/threads/$threadId/")
    }

    suspend fun setFavorite(threadId: String, isFavorite: Boolean) {
        apiClient.patch(
            path = "/api/threads/$threadId/favorite/",
            body = mapOf("is_favorite" to isFavorite),
        )
    }

    suspend fun connectThread(
        threadId: String,
        onConnected: () -> Unit,
        onDisconnected: () -> Unit,
        onThread: (CodingThread) -> Unit,
        onTurnStarted: (CodingThreadTurn) -> Unit,
        onOutput: (String, String, Boolean) -> Unit,
        onError: (String) -> Unit,
    ): WebSocket {
        // Listener failures reach onError as their message text, or "WebSocket failed" when the
        // message is null.
        return apiClient.webSocket(
            "/ws/threads/$threadId/",
            OpenbaseWebSocketListener(
                onConnected = onConnected,
                onMessage = { text ->
                    handleSocketMessage(
                        text = text,
                        onThread = onThread,
                        onTurnStarted = onTurnStarted,
                        onOutput = onOutput,
                        onError = onError,
                    )
                },
                onDisconnected = onDisconnected,
                onError = { error -> onError(error.message ?: "WebSocket failed") },
            ),
        )
    }

    private fun handleSocketMessage(
        text: String,
        onThread: (CodingThread) -> Unit,
        onTurnStarted: (CodingThreadTurn) -> Unit,
        onOutput: (String, String, Boolean) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Takes the first "type" key anywhere in the text, even one nested inside data.
        val type = Regex("\"type\"\\s*:\\s*\"([^\"]+)\"").find(text)?.groupValues?.getOrNull(1)
        // Raw JSON of the "data" field: everything after the key, minus the envelope's closing brace.
        val data = text.substringAfter("\"data\":", "").trim().removeSuffix("}").trim()
        if (data.isBlank()) return
        // Message types not listed here are ignored without any callback.
        when (type) {
            "thread_state", "turn_completed" -> threadAdapter.fromJson(data)?.let(onThread)
            "turn_started" -> turnAdapter.fromJson(data)?.let(onTurnStarted)
            "output_update" -> {
                // The lazy match ends at the first double quote after the key, and only \n escapes
                // are turned into newlines.
                val line = Regex("\"line\"\\s*:\\s*\"([\\s\\S]*?)\"")
                    .find(data)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.replace("\\n", "\n")
                    .orEmpty()
                val stream = Regex("\"stream\"\\s*:\\s*\"([^\"]+)\"").find(data)?.groupValues?.getOrNull(1)
                    ?: "stdout"
                // Stays false unless the exact token "chunk": true appears, whatever the spacing
                // around the colon.
                val isChunk = Regex("\"chunk\"\\s*:\\s*true").containsMatchIn(data)
                onOutput(stream, line, isChunk)
            }
            "error" -> onError(data)
        }
    }
}
