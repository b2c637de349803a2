/*
 * Drives AllAuthClient and AuthRepository against MockWebServer answers, then inspects what the
 * client sent and what state it kept. MockWebServer serves queued answers first in, first out, and
 * takeRequest returns recorded requests in the same order, so each test enqueues answers in call
 * order. The tests cover the login body and session-token header, how statuses map onto
 * AllAuthException subclasses, the repository following logins and logouts, and a slow session
 * answer that lands after a logout.
 */
package community.openbase.allauth.client

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.util.concurrent.TimeUnit

/** Under Robolectric: a connection failure makes Kotlin read android.os.Build, which only its sandbox serves. */
@RunWith(AndroidJUnit4::class)
class AllAuthClientTest {
    private val server = MockWebServer()
    private val client = AllAuthClient(OkHttpClient())

    @Before
    fun start() {
        server.start()
        // The base URL carries the path prefix, so every request path starts with
        // /_allauth/app/v1.
        client.setup(server.url("/_allauth/app/v1").toString())
    }

    @After
    fun stop() = server.shutdown()

    private fun answer(status: Int, body: String) = server.enqueue(MockResponse().setResponseCode(status).setBody(body))

    @Test
    fun identifierGoesAsItsTypeAndSessionTokenIsSentOnceReceived() = runBlocking {
        // This 401 still carries a session_token, which the client must keep even though the login
        // did not authenticate.
        answer(401, """{"status":401,"data":{"flows":[]},"meta":{"is_authenticated":false,"session_token":"tok-1"}}""")
        answer(200, """{"status":200,"data":{"user":{}},"meta":{"is_authenticated":true}}""")
        client.login("someone", "pw", LoginIdentifier.USERNAME)
        client.login("a@b.org", "pw", LoginIdentifier.EMAIL)
        val first = server.takeRequest()
        val second = server.takeRequest()
        assertEquals("/_allauth/app/v1/auth/login", first.path)
        assertEquals("""{"username":"someone","password":"pw"}""", first.body.readUtf8())
        // No token has been received yet, so the first request sends no header.
        assertNull(first.getHeader("X-Session-Token"))
        assertEquals("""{"email":"a@b.org","password":"pw"}""", second.body.readUtf8())
        assertEquals("tok-1", second.getHeader("X-Session-Token"))
        assertEquals("tok-1", client.readSessionToken())
    }

    @Test
    fun failedAnswersRaiseTheirExceptions() = runBlocking<Unit> {
        answer(400, """{"status":400,"errors":[{"message":"Bad email.","param":"email"},{"message":"Try again."}]}""")
        // Error messages are joined with one space; the param field plays no part in the message.
        assertEquals("Bad email. Try again.", assertThrows(AllAuthException.ApiError::class.java) { runBlocking { client.getSession() } }.message)
        // This gives the client a token (tok-2), so the 410 below can be seen to clear it.
        answer(200, """{"status":200,"meta":{"session_token":"tok-2","is_authenticated":true}}""")
        client.getSession()
        answer(410, """{"status":410}""")
        assertThrows(AllAuthException.SessionExpired::class.java) { runBlocking { client.getSession() } }
        assertNull(client.readSessionToken())
        // A non-JSON body raises InvalidResponse whatever the status.
        answer(502, "<html>Bad gateway</html>")
        assertThrows(AllAuthException.InvalidResponse::class.java) { runBlocking { client.getSession() } }
        answer(401, """{"status":401,"data":{"flows":[{"id":"login_by_code","is_pending":true}]}}""")
        // A 401 that carries flows is returned as a response, not thrown.
        assertEquals(401, client.requestLoginCode("a@b.org").status)
        // setup validates the URL at once, outside any coroutine.
        assertThrows(AllAuthException.InvalidUrl::class.java) { client.setup("not a url") }
    }

    @Test
    fun loginsAndLogoutsReachTheAuthRepository() = runBlocking {
        // The repository is built on the same client, so logins made straight through the client
        // must still reach its state.
        val repository = AuthRepository(client)
        answer(200, """{"status":200,"data":{"user":{"email":"a@b.org"}},"meta":{"is_authenticated":true,"session_token":"s","access_token":"a","refresh_token":"r"}}""")
        client.login("a@b.org", "pw", LoginIdentifier.EMAIL)
        assertEquals("a@b.org", repository.state.value.user?.get("email"))
        assertEquals("a", client.jwtAccessToken)
        answer(401, """{"status":401,"data":{"flows":[{"id":"login"}]},"meta":{"is_authenticated":false}}""")
        client.logout()
        assertEquals(AuthState(), repository.state.value)
        assertNull(client.jwtAccessToken)
        // With the server gone, initialize's request fails at the connection; the repository
        // records an error instead of throwing.
        server.shutdown()
        repository.initialize()
        assertTrue(repository.state.value.error != null && !repository.state.value.isAuthenticated)
    }

    @Test
    fun aSessionAnswerThatALogoutOvertookDoesNotSignBackIn() = runBlocking {
        val repository = AuthRepository(client)
        answer(200, """{"status":200,"data":{"user":{}},"meta":{"is_authenticated":true,"session_token":"s"}}""")
        client.login("a@b.org", "pw", LoginIdentifier.EMAIL)
        // This dispatcher replaces the queue. Each GET session answers signed in after a 500 ms
        // body delay, and every other request gets a 401.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.method) {
                "GET" -> MockResponse().setBody("""{"status":200,"data":{"user":{}},"meta":{"is_authenticated":true}}""")
                    .setBodyDelay(500, TimeUnit.MILLISECONDS)
                else -> MockResponse().setResponseCode(401).setBody("""{"status":401,"data":{"flows":[]},"meta":{"is_authenticated":false}}""")
            }
        }
        // initialize runs on IO so this coroutine can go on to log out while the delayed GET is in
        // flight.
        val session = async(Dispatchers.IO) { repository.initialize() }
        // The first request taken is the earlier login POST, so taking two waits until
        // initialize's GET has reached the server.
        repeat(2) { server.takeRequest() }
        client.logout()
        session.await()
        // The late signed-in answer must not undo the logout, so the state stays the default.
        assertEquals(AuthState(), repository.state.value)
    }

    @Test
    fun stringAtReadsOnlyStringsAlongAPath() {
        // Numbers are given as Double, the form a JSON parse produces.
        val response = AllAuthResponse(200, mapOf("data" to mapOf("user" to mapOf("email" to "a@b.org", "id" to 7.0))))
        assertEquals("a@b.org", response.stringAt("data", "user", "email"))
        // A non-string value at the path gives null rather than its text.
        assertNull(response.stringAt("data", "user", "id"))
        // Stepping past a string leaf, or into a missing key below, gives null.
        assertNull(response.stringAt("data", "user", "email", "deeper"))
        assertNull(response.stringAt("meta", "access_token"))
    }
}
