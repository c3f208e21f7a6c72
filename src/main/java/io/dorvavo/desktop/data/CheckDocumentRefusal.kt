package io.dorvavo.desktop.data

import io.dorvavo.desktop.model.BotException

/** Refusal mapping used when checking a document. */
internal class CheckDocumentRefusal(bound: HttpBotApi) : (Int, String) -> BotException by bound::documentRefusal
