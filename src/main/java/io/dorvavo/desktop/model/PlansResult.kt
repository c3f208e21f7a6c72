/*
 * Serializable result holding subscription plans and payment info, both defaulting to empty when
 * absent.
 */
package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

@Serializable
data class PlansResult(
    val plans: List<SubPlan> = emptyList(),
    val payment: PaymentInfo = PaymentInfo(),
)
