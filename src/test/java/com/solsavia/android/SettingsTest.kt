/*
 * Checks the backend host setting on the Settings screen: a saved host shapes both the Coder and
 * LiveKit addresses, it is stored by SettingsRepository, and a blank entry falls back to
 * localhost.
 */
package com.solsavia.android

import com.solsavia.android.settings.SettingsRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsTest : AppTest() {
    @Test
    fun savedHostIsShownAndKeptAndBlankMeansLocalhost() {
        click("Settings")
        type("Backend host", "127.0.0.1")
        click("Save and Refresh")
        waitFor("Coder: http://127.0.0.1:18080")
        node("LiveKit: ws://127.0.0.1:7880").assertExists()
        // A new SettingsRepository over the same activity reads what was stored, not just the
        // screen's copy.
        assertEquals("127.0.0.1", runBlocking { SettingsRepository(rule.activity).settings.first().backendHost })
        // A value of only spaces counts as blank.
        type("Backend host", "   ")
        click("Save and Refresh")
        waitFor("Coder: http://localhost:18080")
        click("Refresh Coder")
        node("LiveKit: ws://localhost:7880").assertExists()
    }
}
