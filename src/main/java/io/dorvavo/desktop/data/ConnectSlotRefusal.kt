package io.dorvavo.desktop.data

import io.dorvavo.desktop.model.BotException

/** Refusal mapping used when connecting a slot; shares the document refusals. */
internal class ConnectSlotRefusal(bound: HttpBotApi) : (Int, String) -> BotException by bound::documentRefusal
