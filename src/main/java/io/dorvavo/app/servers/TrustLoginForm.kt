package io.dorvavo.app.servers

import androidx.compose.runtime.MutableState

/**
 * Suspends until the form's trust step finishes, then publishes its result to the state.
 */
internal suspend fun trustLoginForm(form: LoginForm, connected: MutableState<String>) {
    connected.value = form.trust()
}
