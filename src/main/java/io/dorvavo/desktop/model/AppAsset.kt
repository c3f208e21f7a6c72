package io.dorvavo.desktop.model

/** A downloadable file of a release; [size] in bytes, 0 when unknown. */
data class AppAsset(val name: String, val downloadUrl: String, val size: Long = 0)
