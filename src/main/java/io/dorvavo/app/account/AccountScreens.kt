/*
 * Renders the account and subscription screen with Compose. AccountScreen takes the container,
 * navigator and toaster from composition locals, builds a SubscriptionModel and a PurchaseModel,
 * and collects the subscription, bot and connection state flows. It passes them down to content
 * functions that turn that state into rows, banners and buttons. User actions come back up as
 * remembered lambdas, bundled into AccountActions, SlotSetupActions or PurchaseActions, which call
 * the models or the navigator. Short-lived UI state, such as the sign-out dialog, the open link
 * token and the password, delete and logout flags, lives in remembered MutableStates, and each
 * dialog or sheet is composed after the main content only while its state is set.
 */
package io.dorvavo.app.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.Collapsible
import io.dorvavo.app.components.ConfirmDialog
import io.dorvavo.app.components.DangerButton
import io.dorvavo.app.components.Group
import io.dorvavo.app.components.LocalToaster
import io.dorvavo.app.components.PrimaryButton
import io.dorvavo.app.components.ProgressLine
import io.dorvavo.app.components.RowItem
import io.dorvavo.app.components.ScreenScaffold
import io.dorvavo.app.components.SecondaryButton
import io.dorvavo.app.components.SecretField
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.Sheet
import io.dorvavo.app.components.TextAction
import io.dorvavo.app.components.Toaster
import io.dorvavo.app.components.Tone
import io.dorvavo.app.components.ValueRow
import io.dorvavo.app.home.look
import io.dorvavo.app.nav.AppNavigator
import io.dorvavo.app.nav.Dest
import io.dorvavo.app.shell.LocalNavigator
import io.dorvavo.app.shell.connectAsClient
import io.dorvavo.app.shell.rememberScreenModel
import io.dorvavo.app.text.Fmt
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.BotLink
import io.dorvavo.desktop.model.BotSlot
import io.dorvavo.desktop.model.BotState
import io.dorvavo.desktop.model.DorvaVoBot
import io.dorvavo.desktop.model.SubscriptionKind
import io.dorvavo.desktop.model.SubscriptionState
import io.dorvavo.desktop.model.isActive
import io.dorvavo.desktop.model.profile
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.LocalAppContainer
import io.dorvavo.desktop.service.PlatformServices

// ---------- Общие строительные блоки ----------

/**
 * Кнопка действия; пока [busy] не null, вместо неё показывается ProgressLine
 * с этим текстом.
 */
@Composable
private fun Submit(busy: String?, label: String, onClick: () -> Unit) {
    // A null busy text means nothing is running. Any non-null text replaces the button with a
    // progress line, so a second tap cannot start the same action while the first is still in
    // progress.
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
    // Each model is built through rememberScreenModel. The lambda forwards the value that
    // rememberScreenModel supplies, together with the container, to the model's constructor.
    val model = rememberScreenModel { SubscriptionModel(container, it) }
    val purchase = rememberScreenModel { PurchaseModel(container, it) }
    // Subscription and bot are kept as State objects rather than delegated values so that
    // scaffoldContent and the sheets can receive them and read .value during their own
    // composition. botState delegates the same bot State for reads inside this function.
    val subscription = container.subscription.state.collectAsState()
    val bot = container.bot.state.collectAsState()
    val botState by bot
    // Открыт ли диалог выхода из аккаунта.
    val confirmOpen = remember { mutableStateOf(false) }
    // Токен привязки, чьи настройки открыты sheet'ом; null — закрыт.
    val linkSheetToken = remember { mutableStateOf<String?>(null) }
    val connection by container.connection.state.collectAsState()
    val profile = connection.profile
    // ID профиля показывается только при активном подключении.
    val activeId = profile?.id?.takeIf { connection.isActive }

    // Пока экран открыт, держим наблюдение за состоянием бота.
    DisposableEffect(Unit) {
        // The effect is keyed on Unit, so watching starts once when the screen enters composition
        // rather than on each recomposition. The handle that watch() returns is closed in
        // onDispose when the screen leaves.
        val watching = container.bot.watch()
        onDispose { watching.close() }
    }

    // The effect is keyed on the notice text, so each new notice relaunches it. Clearing the
    // notice after the toast sets the key back to null, which lets the same text show again if the
    // model raises it a second time.
    LaunchedEffect(model.notice) {
        model.notice?.let { text ->
            toaster.show(text)
            model.clearNotice()
        }
    }
    // The same show-then-clear pattern applies to purchase notices. It runs as a separate effect
    // from the subscription notices.
    LaunchedEffect(purchase.notice) {
        purchase.notice?.let { text ->
            toaster.show(text)
            purchase.clearNotice()
        }
    }
    val platform = container.platform

    ScreenScaffold(
        title = "Подписка",
        onBack = { navigator.back() },
        actions = { TextAction("Обновить", model::refreshAll, enabled = model.busy == null) },
    ) {
        scaffoldContent(platform, model, navigator, purchase, activeId, bot, confirmOpen, linkSheetToken, subscription, this)
    }

    // The dialog is composed after the scaffold. Confirming goes through signOut, which closes the
    // dialog first. Dismissing only resets the flag.
    if (isConfirmOpen(confirmOpen)) {
        ConfirmDialog(
            title = "Выйти из аккаунта DorvaVo?",
            text = "Подключения аккаунта пропадут с этого устройства. Подписка останется: войдите снова, и они вернутся.",
            confirm = "Выйти",
            onConfirm = { signOut(model, confirmOpen) },
            onDismiss = { setConfirmOpen(confirmOpen, false) },
        )
    }
    // The sheet is tracked by token, not by a link object. The link is looked up again in the
    // current bot links on every recomposition, so if that link drops out of botState.links the
    // sheet disappears even though the token is still set.
    val linkToken = currentToken(linkSheetToken)
    val target = if (linkToken != null) botState.links.firstOrNull { it.token == linkToken } else null
    if (target != null) {
        Sheet(
            onDismiss = { setToken(linkSheetToken, null) },
            title = target.name.ifBlank { "Подключение" },
        ) { connectionSheet(target, activeId, platform, container, toaster, model, bot, linkSheetToken, this) }
    }
    // The model owns the open slot. The sheet shows while openSlot is non-null, and dismissing it
    // calls closeSlotSetup instead of changing any local state.
    val openSlot = model.openSlot
    if (openSlot != null) {
        Sheet(onDismiss = model::closeSlotSetup, title = slotTitle(openSlot)) { SlotSheetContent(openSlot, model, platform) }
    }
    if (purchase.isOpen) {
        Sheet(onDismiss = purchase::close, title = "Покупка подписки") { PurchaseSheetContent(purchase, platform, bot) }
    }
}

/**
 * These small helpers read and write the held State and MutableState objects by .value. They let
 * functions that receive the holders work with them without property delegation.
 */
private fun isConfirmOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentToken(state: MutableState<String?>): String? = state.value

private fun setToken(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun botState(state: State<BotState>): BotState = state.value

private fun subscriptionState(state: State<SubscriptionState?>): SubscriptionState? = state.value

@Composable
private fun scaffoldContent(
    platform: PlatformServices,
    model: SubscriptionModel,
    navigator: AppNavigator,
    purchaseModel: PurchaseModel,
    activeProfileId: String?,
    bot: State<BotState>,
    confirmOpen: MutableState<Boolean>,
    token: MutableState<String?>,
    subscription: State<SubscriptionState?>,
    scope: ColumnScope
) {
    // The summary is derived from the current bot state, platform.now() and the UTC offset, and it
    // is recomputed on each recomposition. AccountActions takes its handlers by position, so their
    // order here must follow its parameter order; two handlers of the same function type swapped
    // here would compile but bind to the wrong controls. Each lambda is remembered with the object
    // it captures as the key. The keyless ones capture MutableStates that are themselves
    // remembered for the screen's lifetime.
    DorvaVoAccountContent(
        summary = accountSummary(botState(bot), platform.now(), platform.utcOffsetSeconds),
        bot = botState(bot),
        busy = model.busy,
        error = model.error,
        actions = AccountActions(
            remember(navigator) { { navigator.open(Dest.Auth) } },
            remember(purchaseModel) { purchaseModel::open },
            remember(model) { model::openBot },
            remember(purchaseModel) { purchaseModel::reopen },
            remember(purchaseModel) { purchaseModel::check },
            remember(purchaseModel) { purchaseModel::done },
            remember(navigator) { { navigator.open(Dest.AddKey) } },
            remember(model) { model::removeBotLink },
            remember { { setConfirmOpen(confirmOpen, true) } },
            remember { { it: String -> setToken(token, it) } },
            remember(model) { model::startSlot },
            remember(model) { model::stopSlot },
            remember(model) {
                { slot: BotSlot ->
                    if (slot.manual || slot.connectToken.isEmpty()) {
                        // A manual slot, or a slot with an empty connect token, opens the model's
                        // slot setup sheet.
                        model.openSlotSetup(slot.id)
                    } else {
                        // Otherwise the slot opens the connection sheet through its token. For
                        // example, a slot with manual false and connectToken "abc" sets the link
                        // token to "abc", and AccountScreen then looks up the link with that
                        // token.
                        setToken(token, slot.connectToken)
                    }
                }
            }
        ),
        offsetSeconds = platform.utcOffsetSeconds,
        connectedProfileId = activeProfileId
    )
    // The section starts expanded only when a key subscription exists and there is no bot session.
    // For example, a subscription with session null opens it; a null subscription, or any session,
    // leaves it collapsed.
    Collapsible(
        title = "Подписка по ключу",
        initiallyOpen = (subscriptionState(subscription) != null && botState(bot).session == null)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = AppTheme.spacing.s),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.m)
        ) {
            KeySubscription(model = model)
        }
    }
}

/**
 * The dialog closes before sign-out, so it does not stay on screen over a session that is being
 * torn down.
 */
private fun signOut(model: SubscriptionModel, state: MutableState<Boolean>) {
    setConfirmOpen(state, false)
    model.botSignOut()
}

/**
 * Connection sheet for a linked bot server: shows the link and connects
 * through the profile it points to.
 */
@Composable
private fun connectionSheet(
    link: BotLink,
    activeProfileId: String?,
    platform: PlatformServices,
    container: AppContainer,
    toaster: Toaster,
    model: SubscriptionModel,
    bot: State<BotState>,
    token: MutableState<String?>,
    scope: ColumnScope
) {
    // viaTelegram is false whenever there is no session, because the null check comes first.
    val session = botState(bot).session
    AccountConnectionContent(
        link = link,
        viaTelegram = session != null && session.viaTelegram,
        connected = link.profileId == activeProfileId,
        platform = platform,
        onConnect = remember(container, link, toaster) {
            {
                // The profile is looked up when the button is tapped, not during composition. If
                // no profile has the link's id, nothing connects and no toast appears. The token
                // is cleared in both cases, so the sheet closes either way.
                val match = container.profiles.profiles.value
                    .firstOrNull { it.id == link.profileId }
                if (match != null) {
                    connectAsClient(container, match)
                    toaster.show("Подключаюсь через «${match.name}»")
                }
                setToken(token, null)
            }
        },
        onOpenBot = remember(model) { model::openBot }
    )
}

// Sheet content for a bot slot, with its remembered actions.
@Composable
private fun ColumnScope.SlotSheetContent(slot: BotSlot, model: SubscriptionModel, platform: PlatformServices) {
  val docs = model.documents
  val busy = model.busy
  val error = model.error
  // onStart and onStop are keyed on the slot as well as the model because they capture slot.id.
  // The other handlers receive their arguments from SlotSetupContent and are keyed only on the
  // model.
  SlotSetupContent(slot = slot, documents = docs, busy = busy, error = error, offsetSeconds = platform.utcOffsetSeconds,
    actions = SlotSetupActions(
      onStart = remember(model, slot) { { model.startSlot(slot.id) } },
      onStop = remember(model, slot) { { model.stopSlot(slot.id) } },
      onAddDocument = remember(model) { model::addDocument },
      onRemoveDocument = remember(model) { model::removeDocument },
      onCheckDocument = remember(model) { model::checkDocument },
      onConnect = remember(model) { model::connectSlot })) }

// Sheet content for a purchase, with its remembered actions.
@Composable
private fun ColumnScope.PurchaseSheetContent(model: PurchaseModel, platform: PlatformServices, state: State<BotState>) {
  // The UI value combines the model with the pending invoice from bot state, so a change in either
  // one recomposes the purchase content.
  val ui = model.uiFor(botState(state).pendingInvoice)
  PurchaseContent(ui = ui, actions = PurchaseActions(
    onSelect = remember(model) { model::select },
    onChooseGateway = remember(model) { model::chooseGateway },
    onPay = remember(model) { model::pay },
    onReopen = remember(model) { model::reopen },
    onCheck = remember(model) { model::check },
    onAgain = remember(model) { model::again },
    onDone = remember(model) { model::done },
    onReload = remember(model) { model::reload }), offsetSeconds = platform.utcOffsetSeconds) }

/**
 * Account screen body: sign-in or subscription summary, slots or account connections,
 * connections added by bot link, and sign-out. Actions are disabled while [busy] is set.
 */
@Composable
internal fun DorvaVoAccountContent(
    summary: AccountSummary?,
    bot: BotState,
    busy: String?,
    error: String?,
    actions: AccountActions,
    offsetSeconds: Int = 0,
    connectedProfileId: String? = null,
) {
    // idle controls the buy button, link removal, slot start and stop, and the sign-out row. The
    // account connections section does not receive it.
    val idle = busy == null
    // A null summary means no account is signed in. Only the prompt and the sign-in button show,
    // and the sign-out section at the end is skipped.
    if (summary == null) {
        Group("Аккаунт DorvaVo") {
            Text(
                text = "Войдите, чтобы купить подписку и получить подключение. Вход по почте или через Telegram.",
                color = AppTheme.colors.textSecondary,
                style = AppTheme.type.body,
            )
        }
        PrimaryButton("Войти в аккаунт DorvaVo", actions.onSignIn, Modifier.fillMaxWidth())
    } else {
        Section("Аккаунт DorvaVo") {
            ValueRow("Вход", summary.signIn)
            ValueRow("Подписка", summary.state)
            for ((label, value) in summary.facts) {
                ValueRow(label, value)
            }
        }
        if (bot.preparing) {
            ProgressLine("Готовлю подключение…")
        }
        AccountBanner(bot, actions, offsetSeconds)
        val pendingInvoice = bot.pendingInvoice
        // The label changes only when an invoice exists and is waiting. A pendingInvoice whose
        // invoice is null, or whose waiting flag is false, keeps summary.buyLabel. Both labels
        // call onBuy.
        PrimaryButton(
            if (pendingInvoice != null && pendingInvoice.invoice != null && pendingInvoice.waiting) "Оплатить счёт"
            else summary.buyLabel,
            actions.onBuy,
            Modifier.fillMaxWidth(),
            enabled = idle
        )
        if (summary.renewInBot) {
            SecondaryButton("Продлить место в @${DorvaVoBot.USERNAME}", actions.onRenewInBot, Modifier.fillMaxWidth())
        }
        summary.note?.let { note ->
            Text(note, color = AppTheme.colors.textSecondary, style = AppTheme.type.bodySmall)
        }
    }
    // The busy and error lines render whether or not anyone is signed in, below the account block.
    busy?.let { ProgressLine(it) }
    error?.let { Banner(it, Tone.Danger) }
    val slots = bot.slots
    // Slots take priority. When the bot reports at least one slot, links flagged as account links
    // are not listed anywhere. When slots are null or empty, those account links appear in the
    // connections section instead.
    if (!slots.isNullOrEmpty()) {
        SlotsSection(slots, offsetSeconds, idle, actions.onStartSlot, actions.onStopSlot, actions.onOpenSlot)
    } else {
        AccountConnectionsSection(
            bot.links.filter { it.account },
            bot.session?.viaTelegram == true,
            connectedProfileId,
            actions.onOpenConnection
        )
    }
    // This section always renders and lists only links whose account flag is false. A gone link
    // stays in the list with a hint to get a new one rather than being removed.
    Section("Подключения по ссылке из бота") {
        for (link in bot.links.filter { !it.account }) {
            RowItem(
                link.name.ifBlank { "Подключение из бота" },
                subtitle = if (link.gone) "закончилось или заменено: возьмите новую ссылку в боте"
                else "обновляется само",
                trailing = {
                    TextAction("Убрать", { actions.onRemoveLink(link.token) }, enabled = idle)
                }
            )
        }
        RowItem(
            "Добавить ссылку из бота",
            subtitle = "${DorvaVoBot.LINK_HOST}/…: подключение появится здесь и будет обновляться само",
            onClick = actions.onAddLink
        )
    }
    if (summary != null) {
        Section(null) {
            // While busy, the row gets a null handler instead of the sign-out action.
            RowItem("Выйти из аккаунта DorvaVo", onClick = if (idle) actions.onSignOut else null)
        }
    }
}

// AccountBanner picks one feedback banner from the bot's invoice, connection and error state.

@Composable
private fun AccountBanner(state: BotState, actions: AccountActions, offsetSeconds: Int) {
    // The when stops at its first matching branch, so branch order sets the priority: paid, then
    // expired, then any other invoice, then the connection note, then the last error. If none of
    // these applies, no banner shows. An invoice that is both paid and expired shows the success
    // banner. Only the paid and expired banners offer a close action.
    val invoice = state.pendingInvoice?.invoice
    when {
        invoice?.paid == true -> Banner(
            "Оплата получена",
            Tone.Success,
            action = "Закрыть",
            onAction = actions.onDismissInvoice,
        )

        invoice?.expired == true -> Banner(
            "Счёт не оплачен и закрыт",
            Tone.Warning,
            action = "Закрыть",
            onAction = actions.onDismissInvoice,
        )

        // A null amountText drops the amount, and an expiresAt of zero or less drops the deadline.
        // For example, amountText "300" with expiresAt 0 reads "Счёт на 300 ждёт оплаты".
        invoice != null -> Banner(
            "Счёт${invoice.amountText?.let { " на $it" }.orEmpty()} ждёт оплаты" +
                if (invoice.expiresAt > 0) " до ${Fmt.date(invoice.expiresAt, offsetSeconds)}" else "",
            Tone.Info,
        )

        state.connectionNote != null -> Banner(state.connectionNote, Tone.Warning)
        state.lastError != null -> Banner("Не удалось обновить: ${state.lastError}", Tone.Warning)
    }
}

/**
 * The three field values stay in local state and are passed to changePassword together with
 * onClose. This leaves it to the model whether, and when, the sheet closes.
 */
@Composable
private fun PasswordSheet(model: SubscriptionModel, onClose: () -> Unit) {
    // The fields are remembered inside a sheet that is composed only while it is open, so they
    // start empty each time it opens.
    var old by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    Sheet(onClose, "Смена пароля") {
        Column(
            Modifier.fillMaxWidth().padding(AppTheme.spacing.l),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.m),
        ) {
            SecretField(old, { old = it }, "Текущий пароль")
            SecretField(new, { new = it }, "Новый пароль")
            SecretField(repeat, { repeat = it }, "Новый пароль ещё раз")
            Text("На других устройствах придётся войти заново.", color = AppTheme.colors.textSecondary, style = AppTheme.type.bodySmall)
            // dialogError is shared by both sheets. Callers clear it before opening either one, so
            // an old error does not appear in the new sheet.
            model.dialogError?.let { Banner(it, Tone.Danger) }
            Submit(model.busy, "Сменить") { model.changePassword(old, new, repeat, onClose) }
        }
    }
}

// Confirmation sheet for deleting the account: asks for the password and shows
// either the current error, the busy line or the delete button.
@Composable
private fun DeleteSheet(model: SubscriptionModel, onClose: () -> Unit) {
    var password by remember { mutableStateOf("") }
    Sheet(onDismiss = onClose, title = "Удалить аккаунт?") {
        Column(
            Modifier.fillMaxWidth().padding(AppTheme.spacing.l),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.m),
        ) {
            Text(
                "Аккаунт, подписка и устройства удалятся навсегда. Вернуть их не получится.",
                style = AppTheme.type.body, color = AppTheme.colors.text,
            )
            SecretField(password, { password = it }, "Пароль")
            model.dialogError?.let { Banner(it, Tone.Danger) }
            // This uses the same busy-or-button pattern as Submit, written out directly with a
            // danger button.
            if (model.busy != null) ProgressLine(model.busy!!) else DangerButton(
                "Удалить навсегда",
                onClick = { model.deleteAccount(password, onClose) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Bottom sheet for choosing a plan and paying for an extension. */
@Composable
private fun PlansSheet(
    model: SubscriptionModel,
) {
    // Dismissing the sheet and pressing the done button both call closePlans, so the model decides
    // whether the sheet is open.
    Sheet(onDismiss = remember(model) { model::closePlans }, title = "Продление") {
        Column(
            modifier = Modifier.fillMaxWidth().padding(AppTheme.spacing.l),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.m),
            horizontalAlignment = Alignment.Start,
        ) {
            val plans = model.plans
            val order = model.order
            // Only the first matching branch is drawn, in this order: paid, an open order,
            // loading, no plans, the plan list. If plans are null and plansError is set, no branch
            // matches and only the error banner below shows.
            when {
                model.paid -> {
                    Banner(text = "Оплата получена. Подписка продлена", tone = Tone.Success)
                    PrimaryButton(
                        text = "Готово",
                        onClick = remember(model) { model::closePlans },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                order != null -> {
                    // Order instructions, then the service's payment instructions, then a generic hint
                    val instructions = order.instructions
                        .ifBlank { plans?.payment?.instructions.orEmpty() }
                        .ifBlank { "Оплатите заказ ${order.orderId} по инструкции сервиса." }
                    // When both order.instructions and the service's payment instructions are
                    // blank, an order with id 42 shows the generic hint mentioning 42.
                    Text(
                        text = instructions,
                        style = AppTheme.type.body,
                        color = AppTheme.colors.text,
                    )
                    // The waiting line stays as long as an order is set. The button lets the user
                    // ask the model to check the order.
                    ProgressLine(text = "Жду подтверждения оплаты…")
                    SecondaryButton(
                        text = "Проверить оплату",
                        onClick = remember(model) { model::checkOrder },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                plans == null && model.plansError == null ->
                    ProgressLine(text = "Загружаю тарифы…")
                plans != null && plans.plans.isEmpty() ->
                    Text(
                        text = "Платных тарифов пока нет.",
                        style = AppTheme.type.body,
                        color = AppTheme.colors.textSecondary,
                    )
                plans != null -> {
                    Section(null) {
                        for (plan in plans.plans) {
                            // The model holds the selection. Tapping a row writes its plan id to
                            // selectedPlan, and the row whose id matches is drawn as selected.
                            val selectedRow = model.selectedPlan == plan.id
                            // The subtitle combines the formatted days and the device count, with
                            // the price added only when it is not blank. For example, 3 devices
                            // and price "199" end with "· устройств: 3 · 199".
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
                        label = "Оформить заказ",
                        onClick = remember(model) { model::checkout },
                    )
                }
            }
            // The error banner renders after whichever branch was drawn, so it can appear together
            // with the plan list.
            model.plansError?.let { err -> Banner(text = err, tone = Tone.Danger) }
        }
    }
}

// ── подписка ─────────────────────────

@Composable
private fun KeySubscription(model: SubscriptionModel) {
    val container = LocalAppContainer.current
    val nav = LocalNavigator.current
    // This function reads the container and navigator from composition locals itself rather than
    // taking them as parameters.
    val sub by container.subscription.state.collectAsState()
    val preparing by container.subscription.preparing.collectAsState()
    // Each local flag opens one dialog or sheet at the end of the function.
    var changingPassword by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var confirmingLogout by remember { mutableStateOf(false) }

    // The delegated value is copied into a plain local so Kotlin can smart-cast it to non-null
    // after the check; a delegated property cannot be smart-cast. With no subscription, only the
    // hint and the add-key button show, and the early return skips everything below.
    val connection = sub
    if (connection == null) {
        Text(
            "Ключ подписки выдаёт владелец своего сервиса. С ключом локации появятся здесь.",
            color = AppTheme.colors.textSecondary,
            style = AppTheme.type.bodySmall,
        )
        SecondaryButton(
            text = "У меня ключ подписки",
            onClick = remember(nav) { { nav.open(Dest.AddKey) } },
            modifier = Modifier.fillMaxWidth(),
        )
        return
    }
    val platform = container.platform
    // look builds the display state from the current time and offset. The period is removed from
    // the end of the term line to fit the row.
    val state = connection.look(platform.now(), platform.utcOffsetSeconds)
    val account = connection.account

    Section(title = null) {
        ValueRow("Подписка", connection.title.ifBlank { "DorvaVo" })
        if (account != null) ValueRow("Логин", account.login)
        ValueRow("Состояние", state.badge)
        ValueRow("Срок", state.line.removeSuffix("."))
        account?.plan?.let { ValueRow("Тариф", it.name) }
        // For example, two devices with a limit of 3 read "2 из 3".
        if (account != null) ValueRow("Устройства", "${account.devices.size} из ${account.deviceLimit}")
    }

    if (preparing) {
        ProgressLine(text = "Готовим вашу локацию: обычно это минута-две")
    }
    connection.lastError?.let {
        Banner("Не удалось обновить: $it", tone = Tone.Warning)
    }
    connection.pendingOrder?.let { order ->
        Banner(
            "Ждём оплату заказа ${order.orderId}",
            tone = Tone.Info,
            action = "Проверить",
            onAction = model::checkOrder,
            secondAction = if (order.paymentUrl.startsWith("https://")) "Открыть оплату снова" else null,
            onSecondAction = if (order.paymentUrl.startsWith("https://")) model::reopenPayment else null,
        )
    }
    // The announcement is hidden once its text equals dismissedAnnounce. Any different non-blank
    // text shows again.
    if (connection.announce.isNotBlank() && connection.announce != connection.dismissedAnnounce) {
        Banner(
            connection.announce,
            tone = Tone.Info,
            action = "Закрыть",
            onAction = container.subscription::dismissAnnounce,
        )
    }

    // An Account subscription with a trial available and no active subscription gets the trial
    // button. Any other Account subscription gets renewal, labelled "Продлить" when the state
    // needs attention. Other kinds get a support button only when a support contact is set;
    // otherwise no button shows. The support button is not disabled while busy.
    if (connection.kind == SubscriptionKind.Account && account != null && account.trialAvailable && !connection.active) {
        PrimaryButton(
            "Начать пробный период",
            onClick = model::startTrial,
            modifier = Modifier.fillMaxWidth(),
            enabled = model.busy == null,
        )
    } else if (connection.kind == SubscriptionKind.Account) {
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
                        // lastSeen is multiplied by 1000 before it is subtracted from
                        // platform.now(), so it is treated as seconds against a millisecond clock.
                        // A value of zero or less shows no subtitle.
                        device.lastSeen > 0L -> "было в сети " + Fmt.ago(platform.now() - device.lastSeen * 1000)
                        else -> null
                    },
                    trailing = if (device.current) null else {
                        {
                            // The remove lambda is keyed on the device, so each row keeps its own
                            // handler for its own id.
                            val onRemove = remember(model, device) { { model.removeDevice(device.id) } }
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

    // Confirming resets the flag before calling signOut, so the dialog does not stay over a
    // subscription that is being removed.
    if (confirmingLogout) {
        ConfirmDialog(
            title = if (connection.kind == SubscriptionKind.Account) "Выйти из аккаунта?" else "Убрать подписку?",
            text = "Локации подписки пропадут с этого устройства.",
            confirm = if (connection.kind == SubscriptionKind.Account) "Выйти" else "Убрать",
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
    // The model owns plansOpen, and PlansSheet closes through closePlans.
    if (model.plansOpen) PlansSheet(model)
}
