// Stand-in for the sign-in server: django-allauth headless (app client, JWT tokens) and the
// Openbase token reissue endpoint, on OkHttp's mockwebserver. Plain, not the real server: it keeps
// users, sessions and mailed keys in memory and answers from what it was sent.
package stubs

import com.squareup.moshi.Moshi
import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class AuthServerStandIn {
    class Email(val address: String, var primary: Boolean, var verified: Boolean = false)

    class User(val id: Int, var username: String?, var password: String) {
        val emails = mutableListOf<Email>()
        var totpSecret: String? = null
        var pendingTotpSecret: String? = null
        val recoveryCodes = mutableListOf<String>()
        /** Provider id and name, by account uid. */
        val providers = linkedMapOf<String, Pair<String, String>>()
    }

    class Session(val id: Int, val token: String, var user: User?) {
        var authenticated = false
        var pendingFlow: String? = null
        var codeEmail: String? = null
        var trusted = false
    }

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val random = SecureRandom()
    private val jwtKey = ByteArray(32).also(random::nextBytes)
    private val server = MockWebServer()
    val users = mutableListOf<User>()
    val sessions = mutableListOf<Session>()
    val refreshTokens = mutableMapOf<String, Session>()
    /** What was "mailed", by address: the last login code, reset key and verification key. */
    val loginCodes = mutableMapOf<String, String>()
    val resetKeys = mutableMapOf<String, String>()
    val verificationKeys = mutableMapOf<String, String>()

    /** Lifetime of the access tokens issued from now on. */
    @Volatile var accessTokenSeconds = 300L

    /** How far this server's clock runs ahead of the app's. */
    @Volatile var clockSkewSeconds = 0L

    private fun now() = System.currentTimeMillis() / 1000 + clockSkewSeconds

    fun start(port: Int) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@AuthServerStandIn) { answer(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() = server.shutdown()

    fun userByEmail(address: String): User? = users.firstOrNull { user -> user.emails.any { it.address.equals(address, true) } }

    /** A provider account, which only the driving code can make: no OAuth runs here. */
    @Synchronized fun seedProvider(email: String, providerId: String, name: String, uid: String) {
        userByEmail(email)!!.providers[uid] = providerId to name
    }

    /** "ok", "expired" or "invalid" for a JWT access token of this server. */
    fun checkAccessToken(token: String?): String {
        val parts = token?.split(".") ?: return "invalid"
        if (parts.size != 3 || sign("${parts[0]}.${parts[1]}") != parts[2]) return "invalid"
        val claims = json.fromJson(String(Base64.getUrlDecoder().decode(parts[1]))) as Map<*, *>
        return if ((claims["exp"] as Double).toLong() <= now()) "expired" else "ok"
    }

    private fun sign(text: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(jwtKey, "HmacSHA256")) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.toByteArray()))
    }

    private fun encode(value: Map<String, Any?>): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(json.toJson(value).toByteArray())

    private fun accessToken(session: Session): String {
        // Tokens are HS256, signed with a key drawn at random for each instance. allauth's JWT
        // strategy signs with its configured private key, RS256 by default.
        val head = encode(mapOf("alg" to "HS256", "typ" to "JWT"))
        val body = encode(mapOf("sub" to session.user!!.id.toString(), "sid" to session.id, "iat" to now(), "exp" to now() + accessTokenSeconds))
        return "$head.$body.${sign("$head.$body")}"
    }

    private fun tokens(session: Session): Map<String, String> {
        val refresh = randomKey(24)
        refreshTokens[refresh] = session
        return mapOf("access_token" to accessToken(session), "refresh_token" to refresh)
    }

    private fun randomKey(length: Int, alphabet: String = "abcdefghijkmnpqrstuvwxyz23456789"): String =
        (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")

    private fun reply(status: Int, body: Map<String, Any?>): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(json.toJson(body))

    private fun ok(data: Any? = null, meta: Map<String, Any?>? = null): MockResponse =
        reply(200, mapOf("status" to 200, "data" to data, "meta" to meta).filterValues { it != null })

    private fun error(message: String, param: String? = null): MockResponse =
        reply(400, mapOf("status" to 400, "errors" to listOf(mapOf("message" to message, "code" to "invalid", "param" to param).filterValues { it != null })))

    private fun unauthenticated(session: Session?): MockResponse {
        val flows = listOf("login", "login_by_code", "signup").map { mapOf("id" to it) } +
            listOfNotNull(session?.pendingFlow?.let { mapOf("id" to it, "is_pending" to true) })
        return reply(401, mapOf("status" to 401, "data" to mapOf("flows" to flows), "meta" to mapOf("is_authenticated" to false, "session_token" to session?.token).filterValues { it != null }))
    }

    private fun userJson(user: User): Map<String, Any?> = mapOf(
        "id" to user.id,
        "username" to user.username,
        "email" to user.emails.firstOrNull { it.primary }?.address,
        "has_usable_password" to true,
    )

    private fun authenticated(session: Session, withTokens: Boolean): MockResponse {
        session.authenticated = true
        session.pendingFlow = null
        val meta = mapOf("is_authenticated" to true, "session_token" to session.token) + if (withTokens) tokens(session) else emptyMap()
        return ok(mapOf("user" to userJson(session.user!!), "methods" to emptyList<Any>()), meta)
    }

    private fun newSession(user: User?): Session =
        Session((sessions.maxOfOrNull { it.id } ?: 0) + 1, randomKey(32), user).also { sessions += it }

    /** RFC 6238 code of [secret] (base32) for the 30-second step holding [epochSeconds]. */
    fun totp(secret: String, epochSeconds: Long = System.currentTimeMillis() / 1000): String {
        val bits = secret.uppercase().map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(it) }.joinToString("") { it.toString(2).padStart(5, '0') }
        val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(epochSeconds / 30).array())
        val offset = hash.last().toInt() and 0x0f
        val value = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
        return (value % 1_000_000).toString().padStart(6, '0')
    }

    /** A code of the step before, this one or the next passes. */
    private fun totpMatches(secret: String, code: String): Boolean {
        val now = System.currentTimeMillis() / 1000
        return listOf(now - 30, now, now + 30).any { totp(secret, it) == code.trim() }
    }

    private fun recoveryCodes(user: User) {
        user.recoveryCodes.clear()
        repeat(10) { user.recoveryCodes += randomKey(8) }
    }

    private fun recoveryCodesJson(user: User) = mapOf(
        "type" to "recovery_codes",
        "total_code_count" to 10,
        "unused_code_count" to user.recoveryCodes.size,
        "unused_codes" to user.recoveryCodes.toList(),
    )

    private fun emailsJson(user: User) = user.emails.map { mapOf("email" to it.address, "primary" to it.primary, "verified" to it.verified) }

    private fun providersJson(user: User) = user.providers.map { (uid, provider) ->
        mapOf("uid" to uid, "display" to uid, "provider" to mapOf("id" to provider.first, "name" to provider.second))
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        @Suppress("UNCHECKED_CAST")
        val body = runCatching { json.fromJson(request.body.readUtf8()) as Map<String, Any?> }.getOrNull().orEmpty()
        val token = request.getHeader("X-Session-Token")
        val session = token?.let { sessions.firstOrNull { it.token == token } }
        if (token != null && session == null && path != "/_allauth/app/v1/auth/login") {
            return reply(410, mapOf("status" to 410, "data" to mapOf("flows" to emptyList<Any>()), "meta" to mapOf("is_authenticated" to false)))
        }
        if (path == "/api/openbase/auth/tokens/reissue/") {
            return if (session?.authenticated == true) reply(200, tokens(session)) else reply(401, mapOf("detail" to "Not signed in."))
        }
        val route = request.method + " " + path.removePrefix("/_allauth/app/v1/")
        val user = session?.user?.takeIf { session.authenticated }
        when (route) {
            "POST auth/login" -> {
                val found = (body["email"] as? String)?.let(::userByEmail)
                    ?: users.firstOrNull { it.username != null && it.username == body["username"] }
                if (found == null || found.password != body["password"]) {
                    return error("The email address and/or password you specified are not correct.", "password")
                }
                val started = newSession(found)
                if (found.totpSecret == null) return authenticated(started, withTokens = true)
                started.pendingFlow = "mfa_authenticate"
                return unauthenticated(started)
            }
            "POST auth/signup" -> {
                val address = body["email"] as? String ?: ""
                if (!address.contains("@")) return error("Enter a valid email address.", "email")
                if (userByEmail(address) != null) return error("A user is already registered with this email address.", "email")
                val username = (body["username"] as? String)?.takeIf { it.isNotBlank() }
                if (username != null && users.any { it.username == username }) return error("A user with that username already exists.", "username")
                val password = body["password"] as? String ?: ""
                if (password.length < 8) return error("This password is too short. It must contain at least 8 characters.", "password")
                val created = User(users.size + 1, username, password).also { users += it }
                created.emails += Email(address, primary = true)
                verificationKeys[address] = randomKey(20)
                return authenticated(newSession(created), withTokens = true)
            }
            "POST auth/code/request" -> {
                val address = body["email"] as? String ?: ""
                val started = newSession(userByEmail(address))
                started.pendingFlow = "login_by_code"
                started.codeEmail = address
                if (started.user != null) loginCodes[address] = randomKey(6, "ABCDEFGHJKLMNPQRSTUVWXYZ")
                return unauthenticated(started)
            }
            "POST auth/code/confirm" -> {
                if (session?.pendingFlow != "login_by_code") return unauthenticated(session)
                val expected = loginCodes[session.codeEmail]
                if (session.user == null || expected == null || expected != (body["code"] as? String)?.trim()?.uppercase()) {
                    return error("Incorrect code.", "code")
                }
                loginCodes.remove(session.codeEmail)
                return authenticated(session, withTokens = true)
            }
            "POST auth/password/request" -> {
                val address = body["email"] as? String ?: ""
                if (userByEmail(address) != null) resetKeys[address] = randomKey(24)
                return ok()
            }
            "GET auth/password/reset", "POST auth/password/reset" -> {
                val key = request.getHeader("X-Password-Reset-Key") ?: body["key"] as? String
                val address = resetKeys.entries.firstOrNull { it.value == key }?.key
                    ?: return error("The password reset token was invalid.", "key")
                val owner = userByEmail(address)!!
                if (request.method == "GET") return ok(mapOf("user" to userJson(owner)))
                owner.password = body["password"] as? String ?: return error("This field is required.", "password")
                resetKeys.remove(address)
                return ok()
            }
            "GET auth/email/verify", "POST auth/email/verify" -> {
                val key = request.getHeader("X-Email-Verification-Key") ?: body["key"] as? String
                val address = verificationKeys.entries.firstOrNull { it.value == key }?.key
                    ?: return error("Invalid or expired key.", "key")
                val owner = userByEmail(address)!!
                if (request.method == "GET") return ok(mapOf("email" to address, "user" to userJson(owner)), mapOf("is_authenticating" to false))
                owner.emails.first { it.address.equals(address, true) }.verified = true
                verificationKeys.remove(address)
                return ok()
            }
            "GET auth/session" -> return if (user != null) authenticated(session, withTokens = false) else unauthenticated(session)
            "DELETE auth/session" -> {
                session?.let { sessions -= it }
                return unauthenticated(null)
            }
            "POST auth/2fa/authenticate" -> {
                val pending = session?.user?.takeIf { session.pendingFlow == "mfa_authenticate" } ?: return unauthenticated(session)
                val code = body["code"] as? String ?: ""
                when {
                    totpMatches(pending.totpSecret!!, code) -> Unit
                    pending.recoveryCodes.remove(code.trim()) -> Unit
                    else -> return error("Incorrect code.", "code")
                }
                return authenticated(session, withTokens = true)
            }
            "POST tokens/refresh" -> {
                val owner = refreshTokens.remove(body["refresh_token"] as? String)?.takeIf { it in sessions && it.authenticated }
                    ?: return error("Invalid refresh token.", "refresh_token")
                return ok(tokens(owner))
            }
        }
        // Everything below is for a signed-in session.
        if (user == null) return unauthenticated(session)
        when (route) {
            "POST auth/reauthenticate" -> {
                if (body["password"] != user.password) return error("Incorrect password.", "password")
                return authenticated(session, withTokens = false)
            }
            "POST auth/2fa/trust" -> {
                session.trusted = body["trust"] == true
                return authenticated(session, withTokens = false)
            }
            "GET auth/sessions" -> return ok(sessions.filter { it.user === user && it.authenticated }.map {
                // user_agent is always "Openbase" and no IP or times are sent, whereas allauth
                // reports the agent, IP and times recorded for each session.
                mapOf("id" to it.id, "is_current" to (it === session), "user_agent" to "Openbase", "trusted" to it.trusted)
            })
            "DELETE auth/sessions" -> {
                val ids = (body["sessions"] as? List<*>).orEmpty().map { it.toString().removeSuffix(".0") }
                val doomed = sessions.filter { it.user === user && it.id.toString() in ids }
                if (doomed.size != ids.size) return error("Unknown session.", "sessions")
                sessions -= doomed.toSet()
                return ok(sessions.filter { it.user === user && it.authenticated }.map { mapOf("id" to it.id, "is_current" to (it === session)) })
            }
            "GET account/email" -> return ok(emailsJson(user))
            "POST account/email" -> {
                val address = body["email"] as? String ?: ""
                if (!address.contains("@")) return error("Enter a valid email address.", "email")
                if (userByEmail(address) != null) return error("This email address is already associated with an account.", "email")
                user.emails += Email(address, primary = false)
                verificationKeys[address] = randomKey(20)
                return ok(emailsJson(user))
            }
        }
        val email = user.emails.firstOrNull { it.address.equals(body["email"] as? String, true) }
        when (route) {
            "PUT account/email" -> {
                email ?: return error("Unknown email address.", "email")
                verificationKeys[email.address] = randomKey(20)
                return ok()
            }
            "PATCH account/email" -> {
                email ?: return error("Unknown email address.", "email")
                user.emails.forEach { it.primary = it === email }
                return ok(emailsJson(user))
            }
            "DELETE account/email" -> {
                email ?: return error("Unknown email address.", "email")
                if (email.primary) return error("You cannot remove your primary email address.", "email")
                user.emails -= email
                return ok(emailsJson(user))
            }
            "POST account/password/change" -> {
                if (body["current_password"] != user.password) return error("Please type your current password.", "current_password")
                user.password = body["new_password"] as? String ?: return error("This field is required.", "new_password")
                return ok()
            }
            "GET account/authenticators" -> return ok(
                listOfNotNull(
                    user.totpSecret?.let { mapOf("type" to "totp") },
                    recoveryCodesJson(user).takeIf { user.totpSecret != null }?.minus("unused_codes"),
                ),
            )
            "GET account/authenticators/totp" -> {
                if (user.totpSecret != null) return ok(mapOf("type" to "totp"))
                val secret = user.pendingTotpSecret ?: randomKey(32, "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567").also { user.pendingTotpSecret = it }
                val url = "otpauth://totp/Openbase:${user.id}?secret=$secret&issuer=Openbase"
                return reply(404, mapOf("status" to 404, "meta" to mapOf("secret" to secret, "totp_url" to url)))
            }
            "POST account/authenticators/totp" -> {
                val secret = user.pendingTotpSecret ?: return error("Fetch a TOTP secret first.", "code")
                if (!totpMatches(secret, body["code"] as? String ?: "")) return error("Incorrect code.", "code")
                user.totpSecret = secret
                user.pendingTotpSecret = null
                recoveryCodes(user)
                return ok(mapOf("type" to "totp"))
            }
            "DELETE account/authenticators/totp" -> {
                user.totpSecret ?: return error("TOTP is not active.")
                user.totpSecret = null
                user.recoveryCodes.clear()
                return ok()
            }
            "GET account/authenticators/recovery-codes", "POST account/authenticators/recovery-codes" -> {
                if (user.totpSecret == null) return reply(404, mapOf("status" to 404))
                if (request.method == "POST") recoveryCodes(user)
                return ok(recoveryCodesJson(user))
            }
            "GET account/providers" -> return ok(providersJson(user))
            "DELETE account/providers" -> {
                val uid = body["account"] as? String
                if (user.providers[uid]?.first != body["provider"]) return error("Unknown account.", "account")
                user.providers.remove(uid)
                return ok(providersJson(user))
            }
        }
        return reply(404, mapOf("status" to 404, "errors" to listOf(mapOf("message" to "Not found: $route"))))
    }
}
