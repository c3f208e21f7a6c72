package io.dorvavo.desktop.service

import io.dorvavo.desktop.data.AppData
import io.dorvavo.desktop.model.SubscriptionState
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * The subscription, kept in `subscription.json` in [dir]. The file holds the device token, so only
 * its owner may read it where the OS lets us say so; no subscription means no file.
 */
class FileSubscriptionRepository(dir: File = AppData.dir) : SubscriptionRepository {
    private val file = File(dir, "subscription.json")
    private val json = Json { ignoreUnknownKeys = true }
    private val flow = MutableStateFlow(
        runCatching { json.decodeFromString<SubscriptionState>(file.readText()) }.getOrNull(),
    )
    override val state: StateFlow<SubscriptionState?> = flow.asStateFlow()

    @Synchronized
    override fun save(state: SubscriptionState?) {
        // The flow changes first, so observers see the new state even when deleting or writing the
        // file below fails.
        flow.value = state
        if (state == null) {
            file.delete()
            return
        }
        // Restricted while still empty, so the token is never readable by others.
        if (file.createNewFile()) {
            // Clears read and write for everyone, then gives both back to the owner alone
            // (ownerOnly = true).
            file.setReadable(false, false)
            file.setWritable(false, false)
            file.setReadable(true, true)
            file.setWritable(true, true)
        }
        // A file that already existed keeps whatever permissions it had.
        file.writeText(json.encodeToString(state))
    }
}
