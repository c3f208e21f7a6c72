package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/**
 * The outcome of a successful sign-in: `{deviceToken, deviceId,
 * recoveryKey, account}`.
 *
 * toString is redacted to the account login — the result carries a device
 * credential.
 */
@Serializable
data class AuthResult(
    val deviceToken: String,
    val deviceId: String,
    // Optional with an empty default: when the field is absent it is treated
    // as "none returned".
    val recoveryKey: String = "",
    val account: AccountInfo,
) {
    /**
     * Only the login is shown, so the device token and recovery key never reach logs through
     * string formatting.
     */
    override fun toString(): String = "AuthResult(${account.login})"
}
