package com.solsavia.android

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import stubs.StandIns
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/** The app from MainActivity, with the stand-ins up, and the steps a user takes in it. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    val auth = StandIns.auth
    val coder = StandIns.coder
    val container: OpenbaseContainer get() = (rule.activity.application as OpenbaseApplication).container

    private var changeSender: ObserverHandle? = null

    /**
     * Sends the snapshot changes written outside composition from this test's main looper, as Compose
     * does on a device. Compose starts its own sender once per process, and across tests it can stop
     * posting (Robolectric resets the main looper between them); a change then stays unsent and
     * Compose never gets idle.
     */
    @Before
    fun sendSnapshotChanges() {
        val main = Handler(Looper.getMainLooper())
        val posted = AtomicBoolean()
        changeSender = Snapshot.registerGlobalWriteObserver {
            if (posted.compareAndSet(false, true)) main.post { posted.set(false); Snapshot.sendApplyNotifications() }
        }
    }

    /** The backend host setting points at the LocalCoder stand-in. */
    @Before
    fun pointAtStandIns() = runBlocking { container.settingsRepository.setBackendHost(StandIns.backendHost) }

    /**
     * The app's calls end within the test that made them, so that none answers while the next test
     * starts; a thread's open socket stays a running call.
     */
    @After
    fun endCallsThenStopSendingSnapshotChanges() {
        rule.waitUntil(15_000) {
            container.httpClient.dispatcher.runningCalls().all { it.request().header("Upgrade") == "websocket" }
        }
        changeSender?.dispose()
    }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onAllNodesWithText(text, substring).onFirst()

    fun waitFor(text: String, substring: Boolean = true) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitGone(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isEmpty()
    }

    fun click(text: String) {
        waitFor(text, substring = false)
        rule.onNode(hasText(text) and hasClickAction()).inView().performClick()
        rule.waitForIdle()
    }

    fun type(label: String, value: String) {
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(label) and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(label) and hasSetTextAction()).inView().performTextReplacement(value)
    }

    /** Scrolled into view where a list holds it. */
    fun SemanticsNodeInteraction.inView() = apply { runCatching { performScrollTo() } }

    /** A new user with [password], signed up on the stand-in; returns the email address. */
    fun newUser(password: String = "secret-pass-1", username: String? = null): String {
        val email = "u${UUID.randomUUID().toString().take(8)}@example.org"
        runBlocking { container.authRepository.run { initialize(); signUp(email, password, username); logout() } }
        return email
    }

    /** A new user, signed in through the app's repository. */
    fun signedIn(password: String = "secret-pass-1"): String {
        val email = newUser(password)
        runBlocking { container.authRepository.run { login(email, password); initialize() } }
        return email
    }
}
