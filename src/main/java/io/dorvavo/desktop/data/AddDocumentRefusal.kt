package io.dorvavo.desktop.data

import io.dorvavo.desktop.model.BotException

/** Refusal mapping used when adding a document. */
internal class AddDocumentRefusal(bound: HttpBotApi) : (Int, String) -> BotException by bound::documentRefusal
