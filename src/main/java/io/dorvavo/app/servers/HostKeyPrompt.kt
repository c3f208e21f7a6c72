package io.dorvavo.app.servers

/**
 * Pending host-key decision for [serverId].
 */
data class HostKeyPrompt(
        val serverId: String,
        val fingerprint: String,
        /** True when [fingerprint] differs from the previously-pinned key. */
        val mismatch: Boolean,
)
