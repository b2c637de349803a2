/*
 * Checks the Threads list and repository against coder: newest-first order with a summary line, a
 * timed refresh that picks up new threads, the signed-out error, and the repository's create,
 * favorite, paging and archive calls. noThreads clears coder's list under its lock before each
 * test, so counts start from zero.
 */
package com.solsavia.android

import android.os.Looper
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class ThreadsTest : AppTest() {
    @Before
    fun noThreads() = synchronized(coder) { coder.threads.clear() }

    /**
     * The top edge in root coordinates, compared below to check the order on screen.
     */
    private fun top(text: String) = node(text).getBoundsInRoot().top

    @Test
    fun listsNewestFirstWithSummaryAndPicksUpNewThreadOnRefresh() {
        signedIn()
        coder.seedThread("/work/old", title = "Old thread", createdAt = "2026-01-01T00:00:00Z")
        coder.seedThread("/work/new", title = "New thread", status = "running", createdAt = "2026-03-01T00:00:00Z")
        coder.seedThread("/work/mid", title = "Mid thread", createdAt = "2026-02-01T00:00:00Z")
        click("Threads")
        waitFor("3 threads, 1 running")
        // The list is sorted by createdAt, newest first, not in the order the threads were seeded.
        assertTrue(top("New thread") < top("Mid thread") && top("Mid thread") < top("Old thread"))
        coder.seedThread("/work/later", title = "Later thread")
        // Moving the main looper six seconds ahead lets the list's timed refresh run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitFor("Later thread")
    }

    @Test
    fun signedOutShowsTheErrorInsteadOfThreads() {
        // Nobody is signed in, so the list shows the error and never the seeded thread.
        coder.seedThread("/work/hidden", title = "Hidden thread")
        click("Threads")
        waitFor("Sign in again to continue.")
        assertTrue(rule.onAllNodesWithText("Hidden thread").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun repositoryCreatesFavoritesArchivesAndPages() = runBlocking {
        signedIn()
        val repository = container.threadsRepository
        val id = repository.createThread("/work/created")!!
        assertEquals("/work/created", coder.thread(id)!!["directory"])
        repository.setFavorite(id, true)
        assertEquals(true, coder.thread(id)!!["is_favorite"])
        repeat(2) { coder.seedThread("/work/more$it") }
        // Three threads with a page size of 2: the first page reports a count of 3 and a next
        // path, and the page fetched by that path holds only /work/more1.
        val first = repository.listThreads(pageSize = 2)
        assertEquals(3, first.count)
        val second = repository.listThreads(path = first.next)
        assertEquals(listOf("/work/more1"), second.threads.map { it.directory })
        // Archiving takes the thread out of coder's list.
        repository.archiveThread(id)
        assertEquals(null, coder.thread(id))
    }
}
