package com.solsavia.android.threads

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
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
            _state.update { it.copy(isLoading = true, error = null) }
            // A thread the socket has already delivered is newer than this answer, so it stays.
            runCatching { repository.loadThread(threadId) }
                .onSuccess { loaded -> _state.update { it.copy(thread = it.thread ?: loaded, isLoading = false) } }
                .onFailure { error -> _state.update { it.copy(isLoading = false, error = error.message) } }
        }
    }

    fun connect() {
        viewModelScope.launch {
            // Cancel the previous socket first so two connections can't both write state.
            socket?.cancel()
            // Each callback rebuilds state from the current value via copy, atomically, as these run on
            // the socket's thread while load() runs on the main one; stream text is dropped while no
            // thread or current turn exists.
            socket = repository.connectThread(
                threadId = threadId,
                onConnected = { _state.update { it.copy(isConnected = true) } },
                onDisconnected = { _state.update { it.copy(isConnected = false) } },
                onThread = { thread -> _state.update { it.copy(thread = thread) } },
                onTurnStarted = { turn ->
                    _state.update { state ->
                        val thread = state.thread ?: return@update state
                        state.copy(thread = thread.copy(status = "running", currentTurn = turn))
                    }
                },
                onOutput = { stream, text, append ->
                    _state.update { state ->
                        val thread = state.thread ?: return@update state
                        val turn = thread.currentTurn ?: return@update state
                        // Complete lines arrive without their trailing newline; partial chunks are appended as-is.
                        val suffix = if (append) text else text + "\n"
                        val updatedTurn = if (stream == "stderr") {
                            // A null accumulator counts as empty, so the first chunk starts the text.
                            turn.copy(accumulatedStderr = (turn.accumulatedStderr ?: "") + suffix)
                        } else {
                            turn.copy(accumulatedOutput = (turn.accumulatedOutput ?: "") + suffix)
                        }
                        state.copy(thread = thread.copy(currentTurn = updatedTurn))
                    }
                },
                onError = { error -> _state.update { it.copy(error = error) } },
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
