package io.dorvavo.app.account

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.dorvavo.app.components.ConfirmDialog
import io.dorvavo.app.components.LocalToaster
import io.dorvavo.app.components.PrimaryButton
import io.dorvavo.app.components.ProgressLine
import io.dorvavo.app.components.ScreenScaffold
import io.dorvavo.app.components.Sheet
import io.dorvavo.app.components.TextAction
import io.dorvavo.app.shell.LocalNavigator
import io.dorvavo.app.shell.rememberScreenModel
import io.dorvavo.desktop.model.isActive
import io.dorvavo.desktop.model.profile
import io.dorvavo.desktop.service.LocalAppContainer

// ---------- Общие строительные блоки ----------

/**
 * Кнопка действия; пока [busy] не null, вместо неё показывается ProgressLine
 * с этим текстом.
 */
@Composable
private fun Submit(busy: String?, label: String, onClick: () -> Unit) {
    // A non-null busy text replaces the button, which prevents repeated taps.
    if (busy != null) {
        ProgressLine(busy)
    } else {
        PrimaryButton(label, modifier = Modifier.fillMaxWidth(), onClick = onClick)
    }
}

/**
 * Экран подписки: сводка аккаунта, диалог выхода и sheet'ы привязки, слота
 * и покупки.
 */
@Composable
fun AccountScreen() {
    val container = LocalAppContainer.current
    val navigator = LocalNavigator.current
    val toaster = LocalToaster.current
    val model = rememberScreenModel { SubscriptionModel(container, it) }
    val purchase = rememberScreenModel { PurchaseModel(container, it) }
    val subscription by container.subscription.state.collectAsState()
    val botState by container.bot.state.collectAsState()
    // Открыт ли диалог выхода из аккаунта.
    var confirmOpen by remember { mutableStateOf(false) }
    // Токен привязки, чьи настройки открыты sheet'ом; null — закрыт.
    var linkSheetToken by remember { mutableStateOf<String?>(null) }
    val connection by container.connection.state.collectAsState()
    val profile = connection.profile
    // ID профиля показывается только при активном подключении.
    val activeId = profile?.id?.takeIf { connection.isActive }

    // Пока экран открыт, держим наблюдение за состоянием бота.
    DisposableEffect(Unit) {
        // The handle returned by watch() must be closed on dispose, or observation of the bot
        // continues after the screen leaves.
        val close = container.bot.watch()
        onDispose { close.close() }
    }

    // Keyed on the notice, so each new notice is shown once and then cleared; clearing sets the
    // key to null, which relaunches the effect without showing anything.
    LaunchedEffect(model.notice) {
        model.notice?.let { key ->
            toaster.show(key)
            model.clearNotice()
        }
    }
    // Purchase notices get their own effect, so a notice from one model never clears the other's.
    LaunchedEffect(purchase.notice) {
        purchase.notice?.let { key ->
            toaster.show(key)
            purchase.clearNotice()
        }
    }
    val platform = container.platform

    ScreenScaffold(
        title = "Подписка",
        onBack = { navigator.back() },
        action = { TextAction("Обновить", model::refresh, enabled = model.busy == null) },
    ) {
        val active = subscription.active
        Sheet(onDismiss = navigator::back, title = "Мой ID") { idSheetContent(platform, activeId) }
        // Without an active subscription the slot sheet is shown instead of the subscription
        // details.
        if (active == null) {
            slotSheet(custodyOf(botState), purchase)
        } else {
            subscribedSheet(
                subscription = subscription,
                model = model,
                active = active,
                purchase = purchase,
                platformNotifyEditable = platform.notifyEditable,
                onPlatformNotifySent = platform::requestNotifySent,
                onOpenLink = { linkSheetToken = it },
            )
        }
        IdentityActionRow(activeId, botState.links.isNotEmpty(), model, purchase)
        SettingsRow(model, platform.notify != null)
        TextAction(
            text = "Выйти",
            onClick = { confirmOpen = true },
            enabled = model.busy == null,
        )
    }

    // Dialogs and sheets are placed outside the scaffold, so they overlay the whole screen.
    if (confirmOpen) {
        ConfirmDialog(
            title = "Выйти из аккаунта DorvaVo?",
            message = "Подключения аккаунта пропадут с этого устройства. Подписка останется: войдите снова, и они вернутся.",
            confirmLabel = "Выйти",
            onConfirm = {
                model.signOut()
                confirmOpen = false
            },
            onDismiss = { confirmOpen = false },
        )
    }
    val linkToken = linkSheetToken
    // The sheet stays open only while the token still matches a link in the bot state; if that
    // link disappears, the sheet closes on its own and linkSheetToken keeps its stale value.
    val target = if (linkToken != null) botState.links.firstOrNull { it.token == linkToken } else null
    if (target != null) {
        Sheet(
            onDismiss = { linkSheetToken = null },
            title = target.name.ifBlank { "Подключение" },
        ) { linkSheetContent(target, activeId, platform, container, toaster, model, botState) { linkSheetToken = null } }
    }
    val openSlot = model.openSlot
    if (openSlot != null) {
        Sheet(onDismiss = model::closeSlotSetup, title = slotTitle(openSlot)) { slotSheetContent(openSlot, model, platform) }
    }
    if (purchase.isOpen) {
        Sheet(onDismiss = purchase::close, title = "Покупка подписки") { purchaseSheetContent(purchase, platform, botState) }
    }
}
