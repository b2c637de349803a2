package com.solsavia.android.threads

/**
 * Default state: no thread, not loading, not connected, no error.
 */
data class ThreadDetailUiState(
    val thread: CodingThread? = null,
    val isLoading: Boolean = false,
    val isConnected: Boolean = false,
    val error: String? = null,
) {
    /** The socket's state, then the thread's status once it has loaded, e.g. "Live · running". */
    val statusText: String
        get() = listOfNotNull(if (isConnected) "Live" else "Offline", thread?.statusText).joinToString(" · ")
}
