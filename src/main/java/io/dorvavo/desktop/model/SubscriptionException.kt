/*
 * Exception carrying a string error code and an optional device list, with boolean getters that
 * test the code against known values.
 */
package io.dorvavo.desktop.model

class SubscriptionException(
    val code: String,
    message: String,
    val devices: List<DeviceInfo> = emptyList(),
) : Exception(message) {
    companion object {
        const val NETWORK = "network"
        const val BAD_RESPONSE = "bad_response"

        const val BAD_PIN = "bad_pin"
    }

    /**
     * Compared with a literal, since the companion object has no constant for this code.
     */
    val unauthorized: Boolean get() = code == "unauthorized"
    val network: Boolean get() = code == NETWORK
}
