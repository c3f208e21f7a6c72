/*
 * Four plain constants with no fields or behaviour attached.
 */
package io.dorvavo.desktop.service

enum class ProbeResult {
    SignedIn,
    Expired,
    NeedsCheck,
    Offline,
}
