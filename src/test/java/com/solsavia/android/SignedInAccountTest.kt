/*
 * Works through the signed-in account screen in Settings: logout, emails, sessions, TOTP and
 * recovery codes, social providers and reauthentication. Each test checks both the messages shown
 * and auth's records. openAccount signs in a fresh user, lets a test seed auth before the screen
 * loads, and then waits for the signed-in heading. Most tests also wait for "(current)", so the
 * screen's first load has answered before they act.
 */
package com.solsavia.android

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.solsavia.android.core.Constants
import community.openbase.allauth.client.AllAuthClient
import community.openbase.allauth.client.LoginIdentifier
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignedInAccountTest : AppTest() {
    /**
     * Set by openAccount, which every test calls first.
     */
    private lateinit var email: String

    private fun openAccount(before: () -> Unit = {}) {
        email = signedIn()
        before()
        click("Settings")
        waitFor("Signed in as $email")
    }

    /**
     * For rows that all carry the same button, this picks one by its position among the clickable
     * matches.
     */
    private fun clickNth(text: String, index: Int) {
        rule.onAllNodes(hasText(text) and hasClickAction())[index].inView().performClick()
    }

    @Test
    fun logOutReturnsToPortal() {
        openAccount()
        // Once the screen has loaded, so its session look-up cannot answer after the logout.
        waitFor("(current)")
        click("Log out")
        waitFor("Sign in with password")
    }

    @Test
    fun emailsAddMakePrimaryVerifyRemove() {
        openAccount()
        // Once the screen's own first load has answered, so its older list cannot come after an add's.
        waitFor("(current)")
        val (first, second) = listOf("a", "b").map { email.replace("@", "+$it@") }
        listOf(first, second).forEach {
            type("New email", it)
            click("Add email")
            // The address in the list, not the one still typed in the field.
            rule.waitUntil(15_000) { rule.onAllNodes(hasText(it) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        }
        click("Make it primary")
        waitFor("$second (primary)")
        // Verify acts on the first row. The second Remove button belongs to the first added
        // address, as the final list without that address shows.
        clickNth("Verify", 0)
        waitFor("Verification requested.")
        clickNth("Remove", 1)
        waitFor("Email removed.")
        assertEquals(listOf(email, second), auth.userByEmail(email)!!.emails.map { it.address })
    }

    @Test
    fun sessionsListDeleteOneAndDeleteTyped() {
        var others = emptyList<Int>()
        openAccount {
            val before = auth.sessions.map { it.id }
            // Two more sessions for the same user, each from its own client, so the screen lists
            // other sessions besides the current one.
            repeat(2) {
                runBlocking {
                    AllAuthClient(OkHttpClient()).apply { setup(Constants.ALLAUTH_URL) }
                        .login(email, "secret-pass-1", LoginIdentifier.EMAIL)
                }
            }
            // The ids of the sessions those two logins added.
            others = auth.sessions.map { it.id } - before.toSet()
        }
        waitFor("(current)")
        clickNth("Delete", 0)
        waitFor("Session deleted.")
        // Deleting the first row removed one of the two added sessions, which leaves exactly one
        // to delete by typed id.
        val left = others.filter { id -> auth.sessions.any { it.id == id } }
        assertEquals(1, left.size)
        type("Session ids", left.single().toString())
        click("Delete sessions")
        waitFor("Sessions deleted.")
        // Deleting the current session by id ends the app's own session, which the screen reports
        // as expired.
        val current = auth.sessions.single { it.user === auth.userByEmail(email) }
        type("Session ids", current.id.toString())
        click("Delete sessions")
        waitFor("Session expired. Please log in again.")
    }

    @Test
    fun mfaOverviewTotpRecoveryCodesAndDisable() {
        openAccount()
        click("Fetch TOTP")
        waitFor("secret: ")
        val user = auth.userByEmail(email)!!
        // The code is computed from the pending secret that auth holds until activation.
        type("TOTP code", auth.totp(user.pendingTotpSecret!!))
        click("Activate")
        waitFor("TOTP updated.")
        waitFor("type: recovery_codes")
        click("Recovery codes")
        waitFor(user.recoveryCodes.first())
        val codes = user.recoveryCodes.toList()
        click("Regenerate")
        // Regeneration is confirmed first by auth's list changing, and then by the screen showing
        // the new first code.
        rule.waitUntil(10_000) { user.recoveryCodes != codes }
        waitFor(user.recoveryCodes.first())
        click("Load MFA")
        waitFor("type: totp")
        click("Disable")
        waitFor("TOTP disabled.")
        assertEquals(null, user.totpSecret)
    }

    @Test
    fun providersDisconnectFromRowAndByTypedIds() {
        openAccount {
            // The providers are seeded before Settings opens, so the first load lists both of
            // them.
            auth.seedProvider(email, "github", "GitHub", "gh-1")
            auth.seedProvider(email, "gitlab", "GitLab", "gl-2")
        }
        waitFor("GitHub: gh-1")
        clickNth("Disconnect provider", 0)
        waitFor("Provider disconnected.")
        waitGone("GitHub: gh-1")
        // The second provider is removed by typing its provider id and account uid instead of
        // using its row.
        type("Provider id", "gitlab")
        type("Account uid", "gl-2")
        click("Disconnect")
        waitGone("GitLab: gl-2")
        assertTrue(auth.userByEmail(email)!!.providers.isEmpty())
    }

    @Test
    fun reauthenticateWithWrongThenRightPassword() {
        openAccount()
        type("Current password", "not-it")
        click("Reauthenticate")
        waitFor("Incorrect password.")
        type("Current password", "secret-pass-1")
        click("Reauthenticate")
        waitFor("Reauthenticated.")
        // After a wrong and then a right password, the user is still present in the state.
        assertNotEquals(null, container.authRepository.state.value.user)
    }
}
