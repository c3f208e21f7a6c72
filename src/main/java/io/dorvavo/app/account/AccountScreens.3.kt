package io.dorvavo.app.account

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import io.dorvavo.desktop.model.BotSlot
import io.dorvavo.desktop.service.PlatformServices

// Sheet content for a bot slot, with its remembered actions.
@Composable
private fun ColumnScope.SlotSheetContent(slot: BotSlot, model: SubscriptionModel, services: PlatformServices) {
  val docs = model.documents
  val busy = model.busy
  val error = model.error
  // Each action is remembered so the same callback instance is passed on every recomposition until
  // its keys change. Start and stop also key on slot, so a new slot gets lambdas that capture its
  // id instead of the previous one.
  SlotSetupContent(slot = slot, docs = docs, busy = busy, error = error, utcOffsetSeconds = services.utcOffsetSeconds,
    actions = SlotSetupActions(
      start = remember(model, slot) { { model.startSlot(slot.id) } },
      stop = remember(model, slot) { { model.stopSlot(slot.id) } },
      upload = remember(model) { model::uploadLicense },
      refreshDocs = remember(model) { model::refreshDocuments },
      banner = remember(model) { model::banner },
      refreshSubscription = remember(model) { model::refresh })) }

// Sheet content for a purchase; the payment method selection keeps its default.
@Composable
private fun ColumnScope.PurchaseSheetContent(model: PurchaseModel, services: PlatformServices, state: State<BotState>) {
  // The UI value is rebuilt from the current pending invoice each time this runs, so a changed
  // invoice in state is reflected on the next recomposition.
  val ui = model.uiFor(accountScreenBotState(state).pendingInvoice)
  // Method references are remembered per model, so a new model yields fresh callbacks.
  PurchaseContent(ui = ui, actions = PurchaseActions(
    selectPlan = remember(model) { model::selectPlan },
    buy = remember(model) { model::buy },
    applyCoupon = remember(model) { model::applyCoupon },
    retryCouponValidation = remember(model) { model::retryCouponValidation },
    clearCoupon = remember(model) { model::clearCoupon },
    done = remember(model) { model::done },
    checkNow = remember(model) { model::checkPayment }), utcOffsetSeconds = services.utcOffsetSeconds) }
