package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/** Subscription plan. */
@Serializable
data class SubPlan(
    val id: String,
    val name: String,
    val days: Int,
    val devices: Int = 1,
    val price: String = "",
)
