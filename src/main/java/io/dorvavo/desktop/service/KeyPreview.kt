package io.dorvavo.desktop.service

import io.dorvavo.desktop.model.SubscriptionDocument
import io.dorvavo.desktop.model.SubscriptionInvite

/** Приглашение и документ подписки. */
data class KeyPreview(val invite: SubscriptionInvite, val document: SubscriptionDocument)
