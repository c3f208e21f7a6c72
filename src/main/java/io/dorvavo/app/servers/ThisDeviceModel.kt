/*
 * Drives exit mode for this device: reads profiles, connection state and settings from the
 * container, and starts or stops by updating settings and the connection.
 */
package io.dorvavo.app.servers

import androidx.compose.runtime.Stable
import io.dorvavo.desktop.model.ConnectionMode
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.isActive
import io.dorvavo.desktop.model.managed
import io.dorvavo.desktop.service.AppContainer

/** Reactive control state for running this device in exit mode. */
@Stable
class ThisDeviceModel(private val container: AppContainer) {
    /**
     * Offers only profiles that are neither managed nor streams.
     */
    val choices: List<Profile> get() =
        container.profiles.profiles.value.filter { !it.managed && !it.stream }

    /**
     * True only while a connection is active and the mode setting is Exit.
     */
    val running: Boolean get() =
        container.connection.state.value.isActive &&
            container.settings.settings.value.mode == ConnectionMode.Exit

    fun start(profile: Profile) {
        container.settings.update { it.copy(mode = ConnectionMode.Exit, selectedProfileId = profile.id) }
        container.connection.connect(profile, ConnectionMode.Exit)
    }

    /**
     * Disconnects first, then restores Client mode in the settings.
     */
    fun stop() {
        container.connection.disconnect()
        container.settings.update { it.copy(mode = ConnectionMode.Client) }
    }
}
