/*
 * Before each test, opens a freshly seeded thread for a signed-in user; the tests then send a
 * prompt that runs as a turn. coder.turnMillis sets how long a turn runs, so a short turn
 * completes on its own and a long one is still running when it is interrupted.
 */
package com.solsavia.android

import org.junit.Before
import org.junit.Test

class ThreadDetailTest : AppTest() {
    @Before
    fun openThread() {
        synchronized(coder) { coder.threads.clear() }
        signedIn()
        coder.seedThread("/work/app", title = "App thread")
        click("Threads")
        click("App thread")
        waitFor("Live · idle")
    }

    @Test
    fun promptRunsAsTurnWithStreamedOutputThenJoinsHistory() {
        coder.turnMillis = 2_000
        type("Prompt", "fix the tests")
        click("Send")
        waitFor("Current turn")
        waitFor("Working on: fix the tests\nDone.")
        waitFor("Live · completed")
        // Once the turn completes, the prompt stays in the history and the current-turn panel goes
        // away.
        node("fix the tests").assertExists()
        waitGone("Current turn")
    }

    @Test
    fun interruptEndsRunningTurn() {
        coder.turnMillis = 60_000
        type("Prompt", "long job")
        click("Send")
        waitFor("Current turn")
        click("Interrupt")
        // Interrupting moves the live status to interrupted and removes the turn panel.
        waitFor("Live · interrupted")
        waitGone("Current turn")
    }
}
