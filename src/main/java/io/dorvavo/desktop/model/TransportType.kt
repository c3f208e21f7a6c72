package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/**
 * A carrier the core can run traffic over. [cliName] is the core's own name for it (stored in share
 * links and sent to the core); [shareable] carriers can be given to others as a link; [linkable]
 * ones can come in subscription links. VYANDEX runs on this device's signed-in Yandex account, so
 * it is neither.
 */
@Serializable
enum class TransportType(
    val cliName: String,
    val shortLabel: String,
    val shareable: Boolean = true,
    val linkable: Boolean = true,
) {
    /**
     * [cliName] is stored in share links, so changing one makes links already given unreadable
     * here.
     */
    DIRECT("direct", "прямое"),
    MAILRU("mailru", "Mail.ru"),
    VYANDEX("vyandex", "Яндекс", shareable = false, linkable = false),
    CUPSONLINE("cupsonline", "cups.online");

    /**
     * [fromCli] lower-cases its input, so every [cliName] must stay lower case or it can never
     * match.
     */
    companion object {
        /** The carrier the core calls [name]; null when this version does not know it. */
        fun fromCli(name: String): TransportType? = entries.firstOrNull { it.cliName == name.trim().lowercase() }
    }
}
