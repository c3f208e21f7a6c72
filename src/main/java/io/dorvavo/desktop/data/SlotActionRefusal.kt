package io.dorvavo.desktop.data

import io.dorvavo.desktop.model.BotException

/** Refusal mapping used for slot actions. */
internal class SlotActionRefusal(bound: HttpBotApi) : (Int, String) -> BotException by bound::slotRefusal
