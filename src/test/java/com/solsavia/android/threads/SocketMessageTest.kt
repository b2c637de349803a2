/*
 * Feeds raw socket frames into ThreadsRepository's private handleSocketMessage by reflection and
 * records what each of its four callbacks receives. One test can then check which frame types
 * reach which callback, in what form, and which frames are dropped.
 */
package com.solsavia.android.threads

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solsavia.android.OpenbaseApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SocketMessageTest {
    private val repository = ApplicationProvider.getApplicationContext<OpenbaseApplication>().container.threadsRepository
    private val events = mutableListOf<String>()

    /** The frame as the socket hands it to ThreadsRepository. */
    private fun frame(text: String) {
        // The method is found by name alone, so it must stay unique; single throws if it is
        // renamed or overloaded. The lambdas must follow its parameter order: thread, turn,
        // output, error.
        ThreadsRepository::class.java.declaredMethods.single { it.name == "handleSocketMessage" }
            .apply { isAccessible = true }
            .invoke(
                repository,
                text,
                { thread: CodingThread -> events += "thread ${thread.threadId}" },
                { turn: CodingThreadTurn -> events += "turn ${turn.turnId}" },
                { stream: String, line: String, chunk: Boolean -> events += "$stream|$line|$chunk" },
                { error: String -> events += "error $error" },
            )
    }

    @Test
    fun framesReachTheirCallbacks() {
        frame("""{"type":"thread_state","data":{"thread_id":"t1","directory":"/w"}}""")
        frame("""{"type":"turn_completed","data":{"thread_id":"t2"}}""")
        frame("""{"type":"turn_started","data":{"turn_id":"u1","status":"running"}}""")
        frame("""{"type":"output_update","data":{"line":"a\nb","chunk":true}}""")
        frame("""{"type":"output_update","data":{"line":"oops","stream":"stderr","chunk":false}}""")
        frame("""{"type":"error","data":"boom"}""")
        frame("""{"type":"error"}""")
        frame("""{"type":"mystery","data":{"x":1}}""")
        // A turn_completed frame carrying only a thread_id still yields a thread. An output frame
        // with no stream comes out as stdout. The error string keeps its JSON quotes. An error
        // with no data, and the unknown type, add nothing.
        assertEquals(listOf("thread t1", "thread t2", "turn u1", "stdout|a\nb|true", "stderr|oops|false", "error \"boom\""), events)
    }
}
