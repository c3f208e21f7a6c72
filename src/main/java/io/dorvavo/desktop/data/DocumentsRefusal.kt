package io.dorvavo.desktop.data

import io.dorvavo.desktop.model.BotException

/** Refusal mapping used when listing documents. */
internal class DocumentsRefusal(bound: HttpBotApi) : (Int, String) -> BotException by bound::documentRefusal
