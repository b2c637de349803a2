package com.solsavia.android.threads

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Keeps the first page of threads, [pageSize] long, reloaded every [REFRESH_INTERVAL_MS] while live
 * updates run. A failed load keeps the threads already shown and sets the error.
 */
class ThreadsViewModel(
    private val repository: ThreadsRepository,
    private val pageSize: Int = 25,
) : ViewModel() {
    private val _state = MutableStateFlow(ThreadsUiState())
    val state = _state.asStateFlow()
    private var updates: Job? = null

    /** Starting again while updates run restarts them. */
    fun startLiveUpdates() {
        updates?.cancel()
        updates = viewModelScope.launch {
            while (isActive) {
                load()
                delay(REFRESH_INTERVAL_MS)
            }
        }
    }

    fun stopLiveUpdates() {
        updates?.cancel()
        updates = null
    }

    private suspend fun load() {
        _state.value = _state.value.copy(isLoading = true)
        runCatching { repository.listThreads(pageSize) }
            .onSuccess {
                _state.value = ThreadsUiState(threads = it.threads, totalCount = it.count, nextPath = it.next)
            }
            .onFailure { _state.value = _state.value.copy(isLoading = false, error = it.message) }
    }

    companion object {
        const val REFRESH_INTERVAL_MS = 5_000L
    }
}
