package io.dorvavo.app.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.dorvavo.app.components.Collapsible
import io.dorvavo.app.components.Toaster
import io.dorvavo.app.nav.AppNavigator
import io.dorvavo.app.nav.Dest
import io.dorvavo.app.shell.connectAsClient
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.BotLink
import io.dorvavo.desktop.model.BotSlot
import io.dorvavo.desktop.model.BotState
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.PlatformServices

private fun isSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentError(state: MutableState<String?>): String? = state.value

@Composable
private fun scaffoldContent(
    services: PlatformServices,
    model: SubscriptionModel,
    navigator: AppNavigator,
    purchaseModel: PurchaseModel,
    activeProfileId: String?,
    bot: State<BotState>,
    sheetOpen: MutableState<Boolean>,
    token: MutableState<String?>,
    subscription: State<SubscriptionState?>,
    scope: ColumnScope
) {
    // The bot state is read twice here; the summary and the content both see the current value of
    // the same State.
    DorvaVoAccountContent(
        summary = accountSummary(botState(bot), services.now(), services.utcOffsetSeconds),
        state = botState(bot),
        busy = model.busy,
        error = model.error,
        actions = AccountActions(
            remember(navigator) { { navigator.open(Dest.Auth) } },
            remember(purchaseModel) { purchaseModel::upgrade },
            remember(model) { model::botSignUpWithApiKey },
            remember(purchaseModel) { purchaseModel::restorePurchases },
            remember(purchaseModel) { purchaseModel::startGooglePlay },
            remember(purchaseModel) { purchaseModel::startStripe },
            remember(navigator) { { navigator.open(Dest.AddKey) } },
            remember(model) { model::botUnlinkTelegram },
            remember { { setSheetOpen(sheetOpen, true) } },
            remember { { it: String -> setError(token, it) } },
            remember(model) { model::botSignIn },
            remember(model) { model::botSignInViaTelegram },
            remember(model) {
                { slot: BotSlot ->
                    if (slot.manual || slot.connectToken.isEmpty()) {
                        // A slot marked manual, or one with no connect token, cannot be joined
                        // directly, so it opens setup for that slot id instead of passing an empty
                        // token on.
                        model.openSlotSetup(slot.id)
                    } else {
                        // The slot's connect token is stored in the same state that the token
                        // callback writes, so both routes end up in one place.
                        setError(token, slot.connectToken)
                    }
                }
            }
        ),
        utcOffsetSeconds = services.utcOffsetSeconds,
        activeProfileId = activeProfileId
    )
    Collapsible(
        title = "Подписка по ключу",
        initiallyExpanded = (subscriptionState(subscription) != null && botState(bot).session == null)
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
 * The sheet closes before sign-out, so it does not stay on screen over a session that is being
 * torn down.
 */
private fun signOut(model: SubscriptionModel, state: MutableState<Boolean>) {
    setSheetOpen(state, false)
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
    services: PlatformServices,
    container: AppContainer,
    toaster: Toaster,
    model: SubscriptionModel,
    bot: State<BotState>,
    token: MutableState<String?>,
    scope: ColumnScope
) {
    val session = botState(bot).session
    // Telegram login is reported only when a session exists and says so; with no session it is
    // false.
    AccountConnectionContent(
        link = link,
        loggedInViaTelegram = session != null && session.viaTelegram,
        isActive = link.profileId == activeProfileId,
        services = services,
        connect = remember(container, link, toaster) {
            {
                // The profile is looked up by id at tap time from the current profile list; if the
                // linked profile no longer exists, nothing connects and no toast is shown.
                val match = container.profiles.profiles.value
                    .firstOrNull { it.id == link.profileId }
                if (match != null) {
                    connectAsClient(container, match)
                    toaster.show("Подключаюсь через «${match.name}»")
                }
                // The token state is cleared whether or not a profile matched, so the sheet's
                // pending value never lingers after a connect attempt.
                setError(token, null)
            }
        },
        deleteAccount = remember(model) { model::confirmDeleteAccount }
    )
}
