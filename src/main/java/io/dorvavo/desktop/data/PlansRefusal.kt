package io.dorvavo.desktop.data

import io.dorvavo.desktop.model.BotException

/** Refusal mapping used when loading plans. */
internal class PlansRefusal(bound: HttpBotApi) : (Int, String) -> BotException by bound::plansRefusal
