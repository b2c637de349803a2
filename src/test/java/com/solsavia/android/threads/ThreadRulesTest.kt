/*
 * Pins the fallback rules of CodingThread's label and statusText, and ThreadsUiState's ordering,
 * dispatcher pick and summary line. Each case copies one base thread, so each assertion changes
 * only the fields it tests.
 */
package com.solsavia.android.threads

import org.junit.Assert.assertEquals
import org.junit.Test

class ThreadRulesTest {
    @Test
    fun labelFallsBackThroughNamesPreviewDirectoryAndId() {
        val thread = CodingThread(threadId = "0123456789", directory = "/work/app")
        assertEquals("Shown", thread.copy(displayName = "Shown", title = "Title").label)
        assertEquals("Title", thread.copy(displayName = " ", title = "Title").label)
        // Only the preview's first line counts. When that line is blank, the label falls through
        // to the directory's last segment, "app".
        assertEquals("first line", thread.copy(preview = "first line\nsecond").label)
        assertEquals("app", thread.copy(preview = "\nfix tests").label)
        // With a trailing slash the last segment is empty, so the label drops to the first eight
        // characters of the id, while projectLabel keeps the whole directory.
        assertEquals("01234567", thread.copy(directory = "/work/app/").label)
        assertEquals("/work/app/", thread.copy(directory = "/work/app/").projectLabel)
    }

    @Test
    fun statusFallsBackToCurrentTurnThenLastTurnThenIdle() {
        val thread = CodingThread(threadId = "t")
        assertEquals("idle", thread.statusText)
        val history = listOf(CodingThreadTurn(status = "failed"), CodingThreadTurn(status = "completed"))
        assertEquals("completed", thread.copy(turnHistory = history).statusText)
        assertEquals("running", thread.copy(turnHistory = history, currentTurn = CodingThreadTurn(status = "running")).statusText)
        // The thread's own status wins over a running current turn, which in turn wins over the
        // last history entry.
        assertEquals("queued", thread.copy(status = "queued", currentTurn = CodingThreadTurn(status = "running")).statusText)
    }

    @Test
    fun listIsNewestFirstCountsRunningAndPicksFirstDispatcherInListOrder() {
        val dispatcher = CodingThreadVoiceRoute(role = "dispatcher")
        val state = ThreadsUiState(
            threads = listOf(
                CodingThread("old", createdAt = "2026-01-01", updatedAt = "2026-05-01", voiceRoute = dispatcher),
                CodingThread("new", createdAt = "2026-04-01", status = "running"),
                CodingThread("mid", createdAt = "2026-02-01", voiceRoute = dispatcher),
            ),
            totalCount = 7,
        )
        // "old" sorts first because its updatedAt is later than every createdAt, so the order uses
        // updatedAt where present and createdAt otherwise.
        assertEquals(listOf("old", "new", "mid"), state.sortedThreads.map { it.threadId })
        // Both "old" and "mid" are dispatchers; the first in sorted order is picked.
        assertEquals("old", state.dispatchThread?.threadId)
        // The count comes from totalCount (7), not the three listed threads, while "running"
        // counts only loaded threads.
        assertEquals("7 threads, 1 running", state.statusText)
    }
}
