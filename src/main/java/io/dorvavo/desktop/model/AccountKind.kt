package io.dorvavo.desktop.model

/**
 * A third-party service whose account the app signs in to, so its carriers work without
 * checks. [cookieDomain] may start with "."; [cookieUrls] are where its session cookies are read;
 * [signedInTransports] are the carriers that run on this device's signed-in session (a Mail.ru
 * carrier runs on a public link).
 */
enum class AccountKind(
    val label: String,
    val cookieDomain: String,
    val cookieUrls: List<String>,
    val signedInTransports: Set<TransportType>,
    val createsDocuments: Boolean,
    val signsIn: Boolean = true,
) {
    /**
     * Cookies are read from all three hosts, and for a shared name the first in this order wins.
     */
    Yandex(
        "Яндекс", ".yandex.ru",
        listOf("https://passport.yandex.ru/", "https://disk.yandex.ru/", "https://telemost.yandex.ru/"),
        setOf(TransportType.VYANDEX), createsDocuments = true,
    ),
    Mailru(
        "Mail.ru", ".mail.ru",
        listOf("https://account.mail.ru/", "https://cloud.mail.ru/"),
        emptySet(), createsDocuments = true,
    ),
    /**
     * Max signs in but runs no carrier and creates no documents.
     */
    Max("MAX", ".max.ru", listOf("https://web.max.ru/"), emptySet(), createsDocuments = false);

    /** The settings component that holds this service's settings. */
    val settingsComponent: String get() = "services." + name.lowercase()

    companion object {
        /** The service a carrier of [type] runs through; null for carriers of no service. */
        fun of(type: TransportType): AccountKind? = when (type) {
            // Only these two types map to a service, so of() never returns Max.
            TransportType.VYANDEX -> Yandex
            TransportType.MAILRU -> Mailru
            else -> null
        }
    }
}
