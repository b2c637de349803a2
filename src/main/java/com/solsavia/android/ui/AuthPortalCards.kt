package com.solsavia.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.solsavia.android.OpenbaseContainer
import community.openbase.allauth.client.AllAuthResponse
import community.openbase.allauth.client.AuthState
import kotlinx.coroutines.launch

/** A card with a title and its content spaced below it. */
@Composable
private fun PortalCard(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}

@Composable
private fun PortalField(label: String, value: String, onValueChange: (String) -> Unit, secret: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

@Composable
private fun PortalError(error: String?) {
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/** The answer's data (when a map) and meta, one "key: value" line each. */
@Composable
internal fun ResponseSummary(response: AllAuthResponse?) {
    response ?: return
    @Suppress("UNCHECKED_CAST")
    val entries = ((response.data as? Map<String, Any?>).orEmpty() + response.meta).entries
    Text(entries.joinToString("\n", transform = SummaryEntry), style = MaterialTheme.typography.bodySmall)
}

@Composable
internal fun PasswordLoginCard(container: OpenbaseContainer) {
    val scope = rememberCoroutineScope()
    val identifier = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val response = remember { mutableStateOf<AllAuthResponse?>(null) }
    PortalCard("Sign in") {
        PortalField("Email or username", identifier.value, { identifier.value = it })
        PortalField("Password", password.value, PasswordLoginPasswordUpdate(password), secret = true)
        Button(onClick = PasswordLoginSubmitAction(scope, error, response, container, identifier, password)) {
            Text("Sign in with password")
        }
        PortalError(error.value)
        ResponseSummary(response.value)
    }
}

/** The other ways in; [state] tells why the server could not be asked, or which flow is pending. */
@Composable
internal fun LoginSecondaryLinks(state: AuthState, onModeSelected: (AuthMode) -> Unit) {
    PortalError(state.error)
    if (state.pendingFlows.isNotEmpty()) {
        Text("Pending: ${state.pendingFlows.joinToString()}", style = MaterialTheme.typography.bodySmall)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = { onModeSelected(AuthMode.Signup) }) { Text("Sign up") }
        TextButton(onClick = { onModeSelected(AuthMode.Code) }) { Text("Email me a code") }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = { onModeSelected(AuthMode.Reset) }) { Text("Forgot password") }
        TextButton(onClick = { onModeSelected(AuthMode.Verify) }) { Text("Verify email") }
    }
}

@Composable
internal fun SignupCard(container: OpenbaseContainer, onBackToLogin: () -> Unit) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val response = remember { mutableStateOf<AllAuthResponse?>(null) }
    PortalCard("Sign up") {
        PortalField("Email", signupEmail(email), SignupEmailChange(email))
        PortalField("Password", signupPassword(password), SignupPasswordChange(password), secret = true)
        PortalField("Username (optional)", signupUsername(username), SignupUsernameChange(username))
        Button(onClick = SignupSubmit(scope, error, container, email, password, username, response)) {
            Text("Create account")
        }
        PortalError(error.value)
        ResponseSummary(response.value)
        TextButton(onClick = onBackToLogin) { Text("Back to sign in") }
    }
}

@Composable
internal fun LoginCodeCard(container: OpenbaseContainer, onBackToLogin: () -> Unit) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val response = remember { mutableStateOf<AllAuthResponse?>(null) }
    PortalCard("Sign in with a code") {
        PortalField("Email", readLoginCodeEmail(email), LoginCodeEmailUpdate(email))
        Button(onClick = LoginCodeSendAction(scope, error, container, email, response)) { Text("Send code") }
        PortalField("Code", code.value, LoginCodeValueUpdate(code))
        Button(
            onClick = {
                scope.launch {
                    setLoginCodeError(error, null)
                    runCatching { container.authRepository.confirmLoginCode(code.value) }
                        .onSuccess {
                            setLoginCodeResponse(response, it)
                            container.authRepository.initialize()
                        }
                        .onFailure { setLoginCodeError(error, it.message) }
                }
            },
        ) {
            Text("Confirm code")
        }
        PortalError(error.value)
        TextButton(onClick = onBackToLogin) { Text("Back to sign in") }
    }
}

@Composable
internal fun PasswordResetCard(container: OpenbaseContainer, onBackToLogin: () -> Unit) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val key = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val response = remember { mutableStateOf<AllAuthResponse?>(null) }
    PortalCard("Reset password") {
        PortalField("Email", email.value, PasswordResetEmailUpdate(email))
        Button(onClick = PasswordResetRequestAction(scope, error, container, email, response)) { Text("Request reset") }
        PortalField("Reset key", key.value, PasswordResetKeyUpdate(key))
        PortalField("New password", password.value, PasswordResetPasswordUpdate(password), secret = true)
        PortalField("Confirm password", confirm.value, PasswordResetConfirmUpdate(confirm), secret = true)
        Button(onClick = PasswordResetSubmitAction(scope, error, password, confirm, container, key, response)) {
            Text("Reset password")
        }
        PortalError(error.value)
        ResponseSummary(response.value)
        TextButton(onClick = onBackToLogin) { Text("Back to sign in") }
    }
}

@Composable
internal fun VerifyEmailCard(container: OpenbaseContainer, onBackToLogin: () -> Unit) {
    val scope = rememberCoroutineScope()
    val key = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val response = remember { mutableStateOf<AllAuthResponse?>(null) }
    PortalCard("Verify email") {
        PortalField("Verification key", verifyKey(key), VerifyKeyChange(key))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = VerifySubmit(scope, error, container, key, response)) { Text("Look up") }
            Button(onClick = VerifyEmailAction(scope, error, container, key, response)) { Text("Verify") }
        }
        PortalError(error.value)
        ResponseSummary(response.value)
        TextButton(onClick = onBackToLogin) { Text("Back to sign in") }
    }
}
