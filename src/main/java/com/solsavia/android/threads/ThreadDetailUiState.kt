package com.solsavia.android.threads

/**
 * Default state: no thread, not loading, not connected, no error.
 */
data class ThreadDetailUiState(
    val thread: CodingThread? = null,
    val isLoading: Boolean = false,
    val isConnected: Boolean = false,
    val error: String? = null,
)
