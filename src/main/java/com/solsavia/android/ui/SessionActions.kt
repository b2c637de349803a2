/*
 * Renders the per-session action row. It hands the session and the shared state holders to a
 * DeleteSessionClick, so a deletion reloads the list that this composable's caller renders.
 */
package com.solsavia.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import kotlinx.coroutines.CoroutineScope

// Offers deletion only for sessions other than the current one
@Composable
internal fun SessionActions(
    session: Map<String, Any?>,
    scope: CoroutineScope,
    container: OpenbaseContainer,
    status: MutableState<String?>,
    sessionResponse: MutableState<AllAuthResponse?>,
) {
    // boolValue reads the "is_current" flag from the session map, and only a false result shows
    // the button.
    if (!boolValue(session, "is_current")) {
        // A fresh click handler is built on each recomposition, always bound to this row's
        // session.
        TextButton(
            onClick = DeleteSessionClick(scope, container, session, status, sessionResponse),
        ) {
            Text("Delete")
        }
    }
}
