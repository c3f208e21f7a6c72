package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/** Where a profile came from; Subscription and Bot profiles are managed by their source. */
@Serializable
enum class ProfileSource { Manual, Link, Qr, Node, Subscription, Bot }
