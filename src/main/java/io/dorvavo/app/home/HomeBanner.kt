package io.dorvavo.app.home

import io.dorvavo.desktop.model.AccountKind

/** The top banner's payload: one thing to act on. */
sealed interface HomeBanner {
    /** `true` = signed in but needs a re-check; `false` = signed out / expired. */
    data class Account(val kind: AccountKind, val needsCheck: Boolean) : HomeBanner

    /** Subscription attention (trial ending, renewal soon, expired or revoked). */
    data class Subscription(val look: SubLook) : HomeBanner

    /** The connection failed; carries the last error. */
    data class Failed(val message: String) : HomeBanner

    /** Exit mode is running on this device. */
    data object ThisDevice : HomeBanner

    /** Full-tunnel wants admin and none was granted — nothing routes, so it says so. */
    data object NeedsAdmin : HomeBanner
}
