package com.solsavia.android.threads

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import org.json.JSONObject

class ThreadDetailViewModel(
    private val repository: ThreadsRepository,
    private val threadId: String,
) : ViewModel() {
    private val _state = MutableStateFlow(ThreadDetailUiState())
    val state = _state.asStateFlow()
    private var socket: WebSocket? = null

    /**
     * Load and connect start concurrently, so stream chunks that arrive before the thread loads
     * are dropped.
     */
    init {
        load()
        connect()
    }

    fun load() {
        viewModelScope.launch {
            // Clears any earlier error so a retry doesn't show a stale message.
            _state.value = _state.value.copy(isLoading = true, error = null)
            runCatching { repository.loadThread(threadId) }
                .onSuccess { _state.value = _state.value.copy(thread = it, isLoading = false) }
                .onFailure { _state.value = _state.value.copy(isLoading = false, error = it.message) }
        }
    }

    fun connect() {
        viewModelScope.launch {
            // Cancel the previous socket first so two connections can't both write state.
            socket?.cancel()
            // Each callback rebuilds state from the current value via copy; stream text is dropped
            // while no thread or current turn exists.
            socket = repository.connectThread(
                threadId = threadId,
                onConnected = { _state.value = _state.value.copy(isConnected = true) },
                onDisconnected = { _state.value = _state.value.copy(isConnected = false) },
                onThread = { _state.value = _state.value.copy(thread = it) },
                onTurnStarted = { turn ->
                    val thread = _state.value.thread
                    if (thread != null) _state.value = _state.value.copy(thread = thread.copy(status = "running", currentTurn = turn))
                },
                onOutput = { stream, text, append ->
                    val thread = _state.value.thread ?: return@connectThread
                    val turn = thread.currentTurn ?: return@connectThread
                    // Complete lines arrive without their trailing newline; partial chunks are appended as-is.
                    val suffix = if (append) text else text + "\n"
                    val updatedTurn = if (stream == "stderr") {
                        // A null accumulator counts as empty, so the first chunk starts the text.
                        turn.copy(accumulatedStderr = (turn.accumulatedStderr ?: "") + suffix)
                    } else {
                        turn.copy(accumulatedOutput = (turn.accumulatedOutput ?: "") + suffix)
                    }
                    _state.value = _state.value.copy(thread = thread.copy(currentTurn = updatedTurn))
                },
                onError = { _state.value = _state.value.copy(error = it) },
            )
        }
    }

    fun startTurn(prompt: String) {
        // With no socket, the prompt is dropped silently.
        socket?.send("""{"action":"start_turn","prompt":${quoteJson(prompt)}}""")
    }

    fun interruptTurn() {
        socket?.send("""{"action":"interrupt_turn"}""")
    }

    override fun onCleared() {
        // 1000 is the WebSocket normal-closure code.
        socket?.close(1000, "ViewModel cleared")
    }
}

/** The JSON string literal of [value], quotes included. */
internal fun quoteJson(value: String): String = JSONObject.quote(value)
