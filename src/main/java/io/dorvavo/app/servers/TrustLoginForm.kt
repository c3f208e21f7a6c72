package io.dorvavo.app.servers

import androidx.compose.runtime.MutableState

/**
 * Suspends until the form's trust step finishes, then publishes its result to the state; null (a
 * new prompt) leaves the state as it is.
 */
internal suspend fun trustLoginForm(form: LoginForm, connected: MutableState<String>) {
    form.trust()?.let { connected.value = it }
}
