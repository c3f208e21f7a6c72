/*
 * Holds the plain string values used as subscription status names.
 */
package io.dorvavo.desktop.model

/** Subscription lifecycle states. */
object SubStatus {
    const val ACTIVE = "active"
    const val EXPIRED = "expired"
    const val REVOKED = "revoked"
}
