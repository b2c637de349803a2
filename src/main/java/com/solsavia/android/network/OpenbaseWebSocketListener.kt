package com.solsavia.android.network

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Hands a socket's events to plain callbacks. A close started by the server is answered, and it and
 * a failure both end with onDisconnected.
 */
class OpenbaseWebSocketListener(
    private val onConnected: () -> Unit,
    private val onMessage: (String) -> Unit,
    private val onDisconnected: () -> Unit,
    private val onError: (Throwable) -> Unit,
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) = onConnected()

    override fun onMessage(webSocket: WebSocket, text: String) = onMessage(text)

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(code, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onDisconnected()

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        onError(t)
        onDisconnected()
    }
}
