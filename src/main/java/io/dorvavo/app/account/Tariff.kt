/*
 * Names and describes a tariff that groups its terms as BotPlan entries.
 */
package io.dorvavo.app.account

import io.dorvavo.desktop.model.BotPlan

data class Tariff(
    val name: String,
    val description: String,
    val terms: List<BotPlan>,
)
