package io.dorvavo.app.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the current transient message and counts how often one was shown. */
class Toaster {
    var current: String? by mutableStateOf(null)
        private set
    // A serial lets the host tell "same string, new show" apart from the previous show.
    internal var serial by mutableStateOf(0)
        private set

    fun show(text: String) {
        current = text
        // The serial increments even when the text repeats, so showing the same message twice
        // still counts as a new show.
        serial++
    }

    /**
     * The at argument is the serial captured when a message appeared; a stale clear for an older
     * message leaves a newer one visible.
     */
    internal fun clear(at: Int) {
        // Only clear if no newer message has arrived since this one appeared.
        if (serial == at) current = null
    }
}
