package io.dorvavo.app.account

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.ConfirmDialog
import io.dorvavo.app.components.PrimaryButton
import io.dorvavo.app.components.ProgressLine
import io.dorvavo.app.components.RowItem
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.SecondaryButton
import io.dorvavo.app.components.TextAction
import io.dorvavo.app.components.Tone
import io.dorvavo.app.components.ValueRow
import io.dorvavo.app.home.look
import io.dorvavo.app.nav.Dest
import io.dorvavo.app.shell.localNavigator
import io.dorvavo.app.text.Fmt
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.SubscriptionKind
import io.dorvavo.desktop.service.localAppContainer

// ── подписка ─────────────────────────

@Composable
private fun KeySubscription(model: SubscriptionModel) {
    val container = localAppContainer.current
    val nav = localNavigator.current
    val sub by container.subscription.state.collectAsState()
    val preparing by container.subscription.preparing.collectAsState()
    var changingPassword by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var confirmingLogout by remember { mutableStateOf(false) }

    // Copied into a local val so the null check smart-casts; the delegated sub cannot be
    // smart-cast.
    val connection = sub
    if (connection == null) {
        Text(
            "Ключ подписки выдаёт владелец своего сервиса. С ключом локации появятся здесь.",
            color = AppTheme.colors.textSecondary,
            style = AppTheme.type.bodySmall,
        )
        SecondaryButton(
            label = "У меня ключ подписки",
            onClick = remember(nav) { { nav.open(Dest.AddKey) } },
            modifier = Modifier.fillMaxWidth(),
        )
        // Without a connection only the add-key prompt is shown; nothing below may run with a null
        // connection.
        return
    }
    val platform = container.platform
    val state = look(connection, platform.now(), platform.utcOffsetSeconds)
    val account = connection.account

    Section(title = null) {
        ValueRow("Подписка", connection.title.ifBlank { "DorvaVo" })
        if (account != null) ValueRow("Логин", account.login)
        ValueRow("Состояние", state.badge)
        ValueRow("Срок", state.line.removeSuffix("."))
        account?.plan?.let { ValueRow("Тариф", it.name) }
        // Shown as "used of limit", e.g. 2 devices with a limit of 5 reads "2 из 5".
        if (account != null) ValueRow("Устройства", "${account.devices.size} из ${account.deviceLimit}")
    }

    if (preparing) {
        ProgressLine(text = "Готовим вашу локацию: обычно это минута-две")
    }
    connection.lastError?.let {
        Banner("Не удалось обновить: $it", tone = Tone.Warning)
    }
    // The secondary action is offered only for an https payment link; any other link can only be
    // rechecked.
    connection.pendingOrder?.let { order ->
        Banner(
            "Ждём оплату заказа ${order.orderId}",
            tone = Tone.Info,
            actionLabel = "Проверить",
            onAction = model::checkOrder,
            secondaryLabel = if (order.paymentUrl.startsWith("https://")) "Открыть оплату снова" else null,
            onSecondary = if (order.paymentUrl.startsWith("https://")) model::reopenPayment else null,
        )
    }
    // The announcement stays visible until the same text is recorded as seen, so a changed text
    // shows again even after an earlier one was dismissed.
    if (connection.announce.isNotBlank() && connection.announce != connection.dismissedAnnounce) {
        Banner(
            connection.announce,
            tone = Tone.Info,
            actionLabel = "Закрыть",
            onAction = container.subscription::dismissAnnounce,
        )
    }

    // Trial is offered only for an account that is not active and still has the trial; an active
    // account with the trial unused falls through to renewal.
    if (connection.kind == SubscriptionKind.Account && account != null && account.trialAvailable && !connection.active) {
        PrimaryButton(
            "Начать пробный период",
            onClick = model::startTrial,
            modifier = Modifier.fillMaxWidth(),
            enabled = model.busy == null,
        )
    } else if (connection.kind == SubscriptionKind.Account) {
        // Buttons that start a request stay disabled while model.busy is set, so a second tap
        // cannot send a parallel request.
        PrimaryButton(
            if (state.attention) "Продлить" else "Продлить заранее",
            onClick = model::openPlans,
            modifier = Modifier.fillMaxWidth(),
            enabled = model.busy == null,
        )
    } else if (connection.support.isNotBlank()) {
        PrimaryButton(
            "Продлить через поддержку",
            onClick = remember(model) { { model.openSupport() } },
            modifier = Modifier.fillMaxWidth(),
        )
    }

    // Устройства — что подключено и что можно снять с доступа.
    if (account != null && account.devices.isNotEmpty()) {
        Section(title = "Устройства") {
            account.devices.forEach { device ->
                RowItem(
                    title = device.name.ifBlank { "Устройство" },
                    subtitle = when {
                        device.current -> "это устройство"
                        // lastSeen is in seconds and now() is compared in milliseconds, hence the
                        // factor 1000; a lastSeen of 0 or less means never seen and gives no
                        // subtitle.
                        device.lastSeen > 0L -> "было в сети " + Fmt.ago(platform.now() - device.lastSeen * 1000)
                        else -> null
                    },
                    action = if (device.current) null else {
                        {
                            // Keyed on device so each row keeps its own callback instead of
                            // reusing the first row's lambda.
                            val onRemove = remember(model, device) { { model.removeDevice(device) } }
                            TextAction("Убрать", onClick = onRemove, enabled = model.busy == null)
                        }
                    },
                )
            }
        }
    }

    Section(title = null) {
        if (connection.support.isNotBlank()) {
            RowItem(
                title = "Поддержка",
                onClick = model::openSupport,
            )
        }
        if (connection.kind == SubscriptionKind.Account) {
            // The dialog error is cleared before opening, so an error left from a previous attempt
            // is not shown in a fresh sheet.
            RowItem(
                title = "Сменить пароль",
                onClick = remember(model) { { model.clearDialogError(); changingPassword = true } },
            )
        }
        // «Выйти» — действие с последствиями, поэтому только за подтверждением.
        RowItem(
            title = if (connection.kind == SubscriptionKind.Account) "Выйти" else "Убрать подписку с устройства",
            onClick = remember { { confirmingLogout = true } },
        )
        if (connection.kind == SubscriptionKind.Account) {
            RowItem(
                title = "Удалить аккаунт",
                onClick = remember(model) { { model.clearDialogError(); deleting = true } },
            )
        }
    }

    if (confirmingLogout) {
        ConfirmDialog(
            title = if (connection.kind == SubscriptionKind.Account) "Выйти из аккаунта?" else "Убрать подписку?",
            text = "Локации подписки пропадут с этого устройства.",
            confirmLabel = if (connection.kind == SubscriptionKind.Account) "Выйти" else "Убрать",
            onConfirm = remember(model) { { confirmingLogout = false; model.signOut() } },
            onDismiss = remember { { confirmingLogout = false } },
        )
    }
    if (changingPassword) {
        PasswordSheet(model, remember { { changingPassword = false } })
    }
    if (deleting) {
        DeleteSheet(model, remember { { deleting = false } })
    }
    if (model.plansOpen) PlansSheet(model)
}
