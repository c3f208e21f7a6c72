package io.dorvavo.desktop.model

/** Where the connection stands. Every state but [Idle] names the profile it belongs to. */
sealed interface ConnectionState {
    data object Idle : ConnectionState

    /**
     * Set-up is under way; [mode] says whether this device joins as a client or as the exit.
     */
    data class Connecting(val profile: Profile, val mode: ConnectionMode) : ConnectionState

    /**
     * The session is up in [mode]; [isActive] counts this state.
     */
    data class Connected(val profile: Profile, val mode: ConnectionMode) : ConnectionState

    /** The link dropped and the core is bringing it back. */
    data class Reconnecting(val profile: Profile) : ConnectionState

    /**
     * The session is being torn down; [isActive] still counts it, so a new one must wait.
     */
    data class Disconnecting(val profile: Profile) : ConnectionState

    /** The connection stopped with [message], shown to the user. */
    data class Failed(val profile: Profile, val message: String) : ConnectionState
}

/** A session exists or is still being set up or torn down; false for Idle and Failed. */
val ConnectionState.isActive: Boolean
    get() = this is ConnectionState.Connecting || this is ConnectionState.Connected ||
        this is ConnectionState.Reconnecting || this is ConnectionState.Disconnecting

/** The profile of the state; null for Idle. */
val ConnectionState.profile: Profile?
    get() = when (this) {
        // Idle is the only state with no profile. The when has no else branch, so a new state
        // fails to compile until it is added here.
        ConnectionState.Idle -> null
        is ConnectionState.Connecting -> profile
        is ConnectionState.Connected -> profile
        is ConnectionState.Reconnecting -> profile
        is ConnectionState.Disconnecting -> profile
        is ConnectionState.Failed -> profile
    }
