package io.dorvavo.desktop.model

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Names of the carrier documents made for nodes. */
object NodeDocuments {
    /**
     * The zone is required, since formatting an Instant without one throws. UTC keeps names
     * independent of the device's own zone.
     */
    private val time = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC)

    /**
     * "dorvavo_<profile>_<node>_<UTC time>", empty names left out; characters that a file name or
     * link cannot hold become '-'.
     */
    fun fileName(profileName: String, nodeName: String, stamp: Long): String =
        listOf("dorvavo", profileName, nodeName, time.format(Instant.ofEpochMilli(stamp)))
            .map { it.trim().replace(Regex("""[\s/\\:*?"<>|#%&]+"""), "-") }
            .filter { it.isNotEmpty() }
            .joinToString("_")
}
