package io.dorvavo.desktop.model

/** The outside address seen through the tunnel: the check of who the world sees us as. */
sealed interface ExitAddress {
    /** Not checked yet. */
    data object Unknown : ExitAddress

    /**
     * The check succeeded; [ip] is the address exactly as the check reported it.
     */
    data class Known(val ip: String) : ExitAddress

    /** The check failed; [reason] is the raw error. */
    data class Unavailable(val reason: String) : ExitAddress

    /** This connection cannot be checked from the app. */
    data object NotCheckable : ExitAddress
}
