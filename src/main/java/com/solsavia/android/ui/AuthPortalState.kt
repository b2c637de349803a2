package com.solsavia.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import community.openbase.allauth.client.AllAuthResponse
import community.openbase.allauth.client.AuthState

/**
 * Reads and writes of the auth portal's state holders, named for what they hold, so each piece
 * says what it changes.
 */
internal fun readAuthMode(modeState: MutableState<AuthMode>): AuthMode = modeState.value

internal fun setAuthMode(modeState: MutableState<AuthMode>, mode: AuthMode) {
    modeState.value = mode
}

internal fun readAuthState(authState: State<AuthState>): AuthState = authState.value

/** A mode outside [availableModes] is ignored. */
internal fun onModeSelected(availableModes: List<AuthMode>, modeState: MutableState<AuthMode>): (AuthMode) -> Unit = { mode ->
    if (mode in availableModes) setAuthMode(modeState, mode)
}

internal fun setSignupEmail(emailState: MutableState<String>, value: String) {
    emailState.value = value
}

internal fun setSignupPassword(passwordState: MutableState<String>, value: String) {
    passwordState.value = value
}

internal fun setSignupUsername(usernameState: MutableState<String>, value: String) {
    usernameState.value = value
}

internal fun signupEmail(emailState: MutableState<String>): String = emailState.value

internal fun signupPassword(passwordState: MutableState<String>): String = passwordState.value

internal fun signupUsername(usernameState: MutableState<String>): String = usernameState.value

internal fun setSignupError(errorState: MutableState<String?>, error: String?) {
    errorState.value = error
}

internal fun setSignupResponse(responseState: MutableState<AllAuthResponse?>, response: AllAuthResponse?) {
    responseState.value = response
}

internal fun setLoginCodeEmail(emailState: MutableState<String>, value: String) {
    emailState.value = value
}

internal fun readLoginCodeEmail(emailState: MutableState<String>): String = emailState.value

internal fun setLoginCodeValue(codeState: MutableState<String>, value: String) {
    codeState.value = value
}

internal fun setLoginCodeError(errorState: MutableState<String?>, error: String?) {
    errorState.value = error
}

internal fun setLoginCodeResponse(responseState: MutableState<AllAuthResponse?>, response: AllAuthResponse?) {
    responseState.value = response
}

internal fun setVerifyError(errorState: MutableState<String?>, error: String?) {
    errorState.value = error
}

internal fun setVerifyResponse(responseState: MutableState<AllAuthResponse?>, response: AllAuthResponse?) {
    responseState.value = response
}

internal fun verifyKey(keyState: MutableState<String>): String = keyState.value

internal fun setVerifyKey(keyState: MutableState<String>, value: String) {
    keyState.value = value
}

/** The value under [key] as text, a whole JSON number without ".0"; "" when missing or null. */
internal fun stringValue(map: Map<String, Any?>, key: String): String = when (val value = map[key]) {
    is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
    else -> value?.toString().orEmpty()
}

/** True only for a boolean true under [key]. */
internal fun boolValue(map: Map<String, Any?>, key: String): Boolean = map[key] == true
