/*
 * Chooses the auth portal's body from the current AuthMode. Login shows the password card with
 * secondary links. Signup, code, reset and verify each show a single card whose back callback sets
 * the shared modeState to Login. Writing modeState is therefore how the portal moves between
 * screens.
 */
package com.solsavia.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AuthState

/**
 * Bundles the state the portal body shares: modeState is written by the back callbacks and passed
 * to the links' selection callback, while authState is only read.
 */
internal class AuthPortalItemContent(
    val container: OpenbaseContainer,
    val modeState: MutableState<AuthMode>,
    val authState: State<AuthState>,
    val availableModes: List<AuthMode>,
)

@Composable
internal operator fun AuthPortalItemContent.invoke(item: LazyItemScope) {
    /**
     * Each branch renders one screen for the mode read from modeState; any mode without a branch
     * here renders nothing.
     */
    when (readAuthMode(modeState)) {
        AuthMode.Login -> Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            PasswordLoginCard(container = container)
            // The links get the current auth state plus a mode-selection callback built from
            // availableModes and the same modeState.
            LoginSecondaryLinks(
                state = readAuthState(authState),
                onModeSelected = onModeSelected(availableModes, modeState = modeState),
            )
        }

        AuthMode.Signup -> SignupCard(
            container = container,
            onBackToLogin = remember {
                // remember keeps one callback instance across recompositions instead of creating a
                // new object each time this branch recomposes.
                SignupBackToLogin(
                    modeState = modeState,
                )
            },
        )

        AuthMode.Code -> LoginCodeCard(
            container = container,
            onBackToLogin = remember {
                CodeBackToLogin(
                    modeState = modeState,
                )
            },
        )

        AuthMode.Reset -> PasswordResetCard(
            container = container,
            onBackToLogin = remember {
                ResetBackToLogin(
                    modeState = modeState,
                )
            },
        )

        AuthMode.Verify -> VerifyEmailCard(
            container = container,
            onBackToLogin = remember {
                VerifyBackToLogin(
                    modeState = modeState,
                )
            },
        )

        else -> Unit
    }
}
