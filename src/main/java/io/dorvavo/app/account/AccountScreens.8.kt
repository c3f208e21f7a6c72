package io.dorvavo.app.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.PrimaryButton
import io.dorvavo.app.components.ProgressLine
import io.dorvavo.app.components.RowItem
import io.dorvavo.app.components.SecondaryButton
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.Sheet
import io.dorvavo.app.components.Tone
import io.dorvavo.app.text.Fmt
import io.dorvavo.app.theme.AppTheme

/** Bottom sheet for choosing a plan and paying for an extension. */
@Composable
private fun PlansSheet(
    model: SubscriptionModel,
) {
    Sheet(onDismiss = remember(model) { model::closePlans }, title = "Продление") {
        Column(
            modifier = Modifier.fillMaxWidth().padding(AppTheme.spacing.l),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.m),
            horizontalAlignment = Alignment.Start,
        ) {
            val plans = model.plans
            val order = model.order
            when {
                // A confirmed payment outranks a pending order, so once paid the order
                // instructions and polling controls are never shown again.
                model.paid -> {
                    Banner(text = "Оплата получена. Подписка продлена", tone = Tone.Success)
                    PrimaryButton(
                        text = "Готово",
                        onClick = remember(model) { model::closePlans },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // An open order hides the plan list, so the user cannot pick another plan until
                // the order is cleared.
                order != null -> {
                    // Order instructions, then the service's payment instructions, then a generic hint
                    val instructions = order.instructions
                        .ifBlank { plans?.payment?.instructions.orEmpty() }
                        .ifBlank { "Оплатите заказ ${order.orderId} по инструкции сервиса." }
                    Text(
                        text = instructions,
                        style = AppTheme.type.body,
                        color = AppTheme.colors.text,
                    )
                    ProgressLine(status = "Жду подтверждения оплаты…")
                    SecondaryButton(
                        text = "Проверить оплату",
                        onClick = remember(model) { model::checkOrder },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Loading shows only while neither plans nor an error exist; after a failed load
                // with no plans, no branch matches and only the error banner below appears.
                plans == null && model.plansError == null ->
                    ProgressLine(status = "Загружаю тарифы…")
                // An empty plan list gets its own message instead of a section with no rows and a
                // submit button with nothing to order.
                plans != null && plans.plans.isEmpty() ->
                    Text(
                        text = "Платных тарифов пока нет.",
                        style = AppTheme.type.body,
                        color = AppTheme.colors.textSecondary,
                    )
                plans != null -> {
                    Section {
                        for (plan in plans.plans) {
                            val selectedRow = model.selectedPlan == plan.id
                            RowItem(
                                title = plan.name,
                                subtitle = "${Fmt.days(plan.days)} · устройств: ${plan.devices}" +
                                    if (plan.price.isNotBlank()) " · ${plan.price}" else "",
                                selected = selectedRow,
                                onClick = remember(model, plan) { { model.selectedPlan = plan.id } },
                            )
                        }
                    }
                    Submit(
                        busy = model.busy,
                        onSubmit = remember(model) { model::checkout },
                        label = "Оформить заказ",
                    )
                }
            }
            // Outside the when so an error shows alongside any state, including under a loaded
            // plan list or a pending order.
            model.plansError?.let { err -> Banner(text = err, tone = Tone.Danger) }
        }
    }
}
