// Stand-in for the LocalCoder backend (threads REST and socket, LiveKit room tokens), on OkHttp's
// mockwebserver. It keeps threads in memory, answers from what it was sent, and takes only JWT
// access tokens that [auth], the sign-in stand-in, issued.
package stubs

import com.squareup.moshi.Moshi
import java.net.InetAddress
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class LocalCoderStandIn(private val auth: AuthServerStandIn) {
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val server = MockWebServer()
    private val timer = Executors.newSingleThreadScheduledExecutor()
    private val running = mutableMapOf<String, ScheduledFuture<*>>()

    /** The threads as their JSON objects, in the order they were made. */
    val threads = mutableListOf<MutableMap<String, Any?>>()

    /** Each room token request's body. */
    val roomTokenRequests = mutableListOf<Map<String, Any?>>()

    val requestCount: Int get() = server.requestCount

    /** How long a turn runs before it completes by itself. */
    @Volatile var turnMillis = 300L

    fun start(host: String, port: Int) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@LocalCoderStandIn) { answer(request) }
        }
        server.start(InetAddress.getByName(host), port)
    }

    fun shutdown() {
        timer.shutdownNow()
        server.shutdown()
    }

    @Synchronized fun seedThread(
        directory: String,
        role: String = "none",
        status: String? = "idle",
        title: String? = null,
        createdAt: String = Instant.now().toString(),
    ): String {
        val id = UUID.randomUUID().toString()
        threads += mutableMapOf(
            "thread_id" to id,
            "directory" to directory,
            "title" to title,
            "is_favorite" to false,
            "created_at" to createdAt,
            "updated_at" to createdAt,
            "status" to status,
            "voice_route" to mapOf("role" to role, "active" to (role != "none")),
            "current_turn" to null,
            "turn_history" to mutableListOf<Map<String, Any?>>(),
        )
        return id
    }

    fun thread(id: String): MutableMap<String, Any?>? = threads.firstOrNull { it["thread_id"] == id }

    private fun reply(status: Int, body: Any?): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(json.toJson(body))

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val token = url.queryParameter("token") ?: request.getHeader("Authorization")?.removePrefix("Bearer ")
        when (auth.checkAccessToken(token)) {
            "expired" -> return reply(401, mapOf("detail" to "Token expired."))
            "invalid" -> return reply(401, mapOf("detail" to "Invalid token."))
        }
        @Suppress("UNCHECKED_CAST")
        val body = runCatching { json.fromJson(request.body.readUtf8()) as Map<String, Any?> }.getOrNull().orEmpty()
        val segments = url.pathSegments.filter { it.isNotEmpty() }
        val thread = segments.getOrNull(2)?.let(::thread)
        return when {
            request.method == "GET" && segments == listOf("api", "threads") -> {
                val pageSize = url.queryParameter("page_size")?.toIntOrNull() ?: 25
                val page = url.queryParameter("page")?.toIntOrNull() ?: 1
                val pageThreads = threads.drop((page - 1) * pageSize).take(pageSize)
                val next = if (page * pageSize < threads.size) "/api/threads/?page_size=$pageSize&page=${page + 1}" else null
                reply(200, mapOf("threads" to pageThreads, "count" to threads.size, "page" to page, "page_size" to pageSize, "next" to next))
            }
            request.method == "POST" && segments == listOf("api", "threads") -> {
                val directory = body["directory"] as? String ?: return reply(400, mapOf("detail" to "directory is required."))
                reply(201, mapOf("thread_id" to seedThread(directory)))
            }
            request.method == "POST" && segments == listOf("api", "livekit-room-token") -> {
                roomTokenRequests += body
                val grant = mapOf("room" to body["room_name"], "agent" to body["livekit_dispatch_agent_name"])
                // The token is unsigned base64url JSON naming the room and agent. A LiveKit server
                // accepts only access tokens that are JWTs signed with the API secret, so this one
                // could not join a real room.
                reply(200, mapOf("token" to Base64.getUrlEncoder().withoutPadding().encodeToString(json.toJson(grant).toByteArray())))
            }
            thread == null -> reply(404, mapOf("detail" to "Not found."))
            segments.size == 3 && segments[0] == "ws" -> MockResponse().withWebSocketUpgrade(ThreadSocket(thread))
            request.method == "GET" && segments.size == 3 -> reply(200, thread)
            request.method == "DELETE" && segments.size == 3 -> {
                threads -= thread
                MockResponse().setResponseCode(204)
            }
            request.method == "PATCH" && segments.getOrNull(3) == "favorite" -> {
                thread["is_favorite"] = body["is_favorite"] == true
                thread["favorited_at"] = if (body["is_favorite"] == true) Instant.now().toString() else null
                reply(200, thread)
            }
            else -> reply(404, mapOf("detail" to "Not found."))
        }
    }

    /** One thread's socket: the thread on open, then turns run on "start_turn" and stopped on "interrupt_turn". */
    private inner class ThreadSocket(private val thread: MutableMap<String, Any?>) : WebSocketListener() {
        private fun send(socket: WebSocket, type: String, data: Any?) {
            socket.send(json.toJson(mapOf("type" to type, "data" to data)))
        }

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@LocalCoderStandIn) {
            send(webSocket, "thread_state", thread)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@LocalCoderStandIn) {
            @Suppress("UNCHECKED_CAST")
            val message = json.fromJson(text) as Map<String, Any?>
            val id = thread["thread_id"] as String
            when (message["action"]) {
                "start_turn" -> {
                    if (thread["current_turn"] != null) return send(webSocket, "error", mapOf("message" to "A turn is running."))
                    val prompt = message["prompt"] as? String ?: ""
                    val lines = listOf("Working on: ${prompt.trim()}", "Done.")
                    val turn = mapOf(
                        "turn_id" to UUID.randomUUID().toString(),
                        "started_at" to Instant.now().toString(),
                        "status" to "running",
                        "prompt" to prompt,
                    )
                    thread["current_turn"] = turn
                    thread["status"] = "running"
                    send(webSocket, "turn_started", turn)
                    send(webSocket, "output_update", mapOf("line" to "${lines[0].take(8)}", "stream" to "stdout", "chunk" to true))
                    send(webSocket, "output_update", mapOf("line" to lines[0].drop(8), "stream" to "stdout"))
                    send(webSocket, "output_update", mapOf("line" to lines[1], "stream" to "stdout"))
                    val output = lines.joinToString("\n", postfix = "\n")
                    running[id] = timer.schedule({ complete(webSocket, "completed", output) }, turnMillis, TimeUnit.MILLISECONDS)
                }
                "interrupt_turn" -> {
                    if (running.remove(id)?.cancel(false) == true) complete(webSocket, "interrupted", "")
                }
            }
        }

        @Suppress("UNCHECKED_CAST")
        private fun complete(webSocket: WebSocket, status: String, output: String) = synchronized(this@LocalCoderStandIn) {
            val turn = thread["current_turn"] as? Map<String, Any?> ?: return
            val now = Instant.now().toString()
            (thread["turn_history"] as MutableList<Map<String, Any?>>) +=
                turn + mapOf("status" to status, "completed_at" to now, "accumulated_output" to output)
            thread["current_turn"] = null
            thread["status"] = status
            thread["updated_at"] = now
            running.remove(thread["thread_id"])
            send(webSocket, "turn_completed", thread)
        }
    }
}
