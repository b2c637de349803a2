/*
 * Checks the first screen after launch: the bar's tabs, the call screen in its idle state, and
 * that the bar's selection follows the tapped tab.
 */
package com.solsavia.android

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun barAndCallScreenShow() {
        listOf("Dispatch", "Threads", "Settings").forEach { node(it).assertIsDisplayed() }
        // "Call" appears twice; one of them is the selectable bar tab, as the next test shows.
        rule.onAllNodesWithText("Call").assertCountEquals(2)
        node("State: Idle").assertIsDisplayed()
        node("Start Call").assertIsDisplayed()
    }

    @Test
    fun barSelectionFollowsTheTappedTab() {
        click("Threads")
        // After tapping Threads, that tab is selected and the Call tab is not.
        rule.onNode(hasText("Threads") and isSelectable()).assertIsSelected()
        rule.onNode(hasText("Call") and isSelectable()).assertIsNotSelected()
    }
}
