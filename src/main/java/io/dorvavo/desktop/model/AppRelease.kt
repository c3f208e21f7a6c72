package io.dorvavo.desktop.model

/**
 * A release: the tag it came from, its `version`, the human-readable `notes`,
 * a link to the release page, and its downloadable assets.
 */
data class AppRelease(
    val tag: String,
    val version: String,
    val notes: String,
    val pageUrl: String,
    val assets: List<AppAsset>,
) {
    /** The asset that carries SHA-256 sums, if the release publishes one. */
    val checksums: AppAsset?
        get() = assets.find { it.name.equals(CHECKSUMS_NAME, ignoreCase = true) }

    /**
     * A release without this asset gives a null checksums, so the caller has no digest to verify
     * against.
     */
    companion object {
        /** Asset name checksums are looked up under (matched case-insensitively). */
        const val CHECKSUMS_NAME = "SHA256SUMS.txt"
    }
}
