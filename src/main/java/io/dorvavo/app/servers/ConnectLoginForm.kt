package io.dorvavo.app.servers

import androidx.compose.runtime.MutableState

/**
 * Suspends until the form's connect finishes, then publishes its result string to the Compose
 * state.
 */
internal suspend fun connectLoginForm(form: LoginForm, connected: MutableState<String>) {
    connected.value = form.connect()
}
