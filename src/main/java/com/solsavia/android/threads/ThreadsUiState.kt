/*
 * Immutable snapshot of the thread list screen, from which sorting, counts and the status label
 * are computed on each read.
 */
package com.solsavia.android.threads

data class ThreadsUiState(
    val threads: List<CodingThread> = emptyList(),
    val totalCount: Int = 0,
    val nextPath: String? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
) {
    /**
     * Newest first, using createdAt when updatedAt is null.
     */
    val sortedThreads: List<CodingThread>
        get() = threads.sortedByDescending { it.updatedAt ?: it.createdAt }

    val activeCount: Int
        get() = threads.count { it.statusText == "running" }

    /** For example "3 threads, 1 running". */
    val statusText: String
        get() = "$totalCount threads, $activeCount running"

    val dispatchThread: CodingThread?
        get() = threads.firstOrNull { it.isDispatchConversation }
}
