/*
 * Describes a user account as a kotlinx-serializable value with its status, plan, devices and
 * support details.
 */
package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/**
 * Only login is required when decoding; an account with other fields missing reads as expired,
 * with zero expiry.
 */
@Serializable
data class AccountInfo(
  val id: String = "",
  val login: String,
  val status: String = "expired",
  val expires: Long = 0,
  val plan: PlanRef? = null,
  val trialAvailable: Boolean = false,
  val devices: List<DeviceInfo> = emptyList(),
  val deviceLimit: Int = 1,
  val support: String = "",
  val service: ServiceMove? = null,
)
