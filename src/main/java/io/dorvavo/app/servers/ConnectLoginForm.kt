package io.dorvavo.app.servers

import androidx.compose.runtime.MutableState

/**
 * Suspends until the form's connect finishes, then publishes its result string to the Compose
 * state; a login stopped at the host-key prompt (null) leaves the state as it is.
 */
internal suspend fun connectLoginForm(form: LoginForm, connected: MutableState<String>) {
    form.connect()?.let { connected.value = it }
}
