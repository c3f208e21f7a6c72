package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/**
 * A home DorvaVo service endpoint plus the homeserver's TLS leaf pin.
 *
 * A plain value object: both fields are strings, so the compiler derives
 * [equals]/[hashCode] structurally and equality stays value-based.
 *
 * [pin] is produced by [ServiceMove.endpoint]; it is either empty or a
 * normalised (trimmed, lower-case) pin string.
 */
@Serializable
data class ServiceEndpoint(val url: String, val pin: String = "") {
    /** The URL with its trailing separator characters trimmed. */
    val base: String get() = url.trimEnd(*charArrayOf())
}
