package io.dorvavo.desktop.data

import io.dorvavo.desktop.model.BotException

/** Refusal mapping used when deleting a document. */
internal class DeleteDocumentRefusal(bound: HttpBotApi) : (Int, String) -> BotException by bound::documentRefusal
