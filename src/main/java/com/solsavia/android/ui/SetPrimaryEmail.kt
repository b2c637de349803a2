/*
 * Makes the address under the map's "email" key primary, then reloads the addresses into
 * emailResponse. Success or any failure message is reported in status.
 */
package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse

internal suspend fun setPrimaryEmail(
    container: OpenbaseContainer,
    email: Map<String, Any?>,
    status: MutableState<String?>,
    emailResponse: MutableState<AllAuthResponse?>
) {
    runCatching { container.authRepository.setPrimaryEmailAddress(stringValue(email, "email")) }.mapCatching {
        // A failed reload overwrites the success text.
        status.value = "Primary email updated."; emailResponse.value =
        container.authRepository.getEmailAddresses()
    }.onFailure { status.value = it.message }
}
