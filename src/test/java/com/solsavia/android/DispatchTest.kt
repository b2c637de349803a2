/*
 * Checks that the Dispatch tab opens the signed-in user's thread whose role is dispatcher, and
 * shows a message when no such thread exists.
 */
package com.solsavia.android

import org.junit.Before
import org.junit.Test

class DispatchTest : AppTest() {
    @Before
    fun signInWithoutThreads() {
        // Cleared under coder's lock, which coder also holds while answering, so threads seeded by
        // other tests do not show here.
        synchronized(coder) { coder.threads.clear() }
        signedIn()
    }

    @Test
    fun dispatcherThreadShowsAndOpens() {
        coder.seedThread("/work/side", title = "Side chat")
        coder.seedThread("/work/dispatch", role = "dispatcher", title = "Dispatcher chat")
        click("Dispatch")
        waitFor("Dispatcher chat")
        click("Dispatcher chat")
        waitFor("Live · idle")
        node("Dispatcher chat").assertExists()
    }

    @Test
    fun noDispatcherSaysSo() {
        coder.seedThread("/work/side", title = "Side chat")
        click("Dispatch")
        waitFor("No dispatch chat is available.")
    }
}
