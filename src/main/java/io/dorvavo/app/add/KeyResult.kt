package io.dorvavo.app.add

import io.dorvavo.desktop.model.ShareConfig
import io.dorvavo.desktop.service.BotConnection
import io.dorvavo.desktop.service.KeyPreview

/**
 * Результат проверки ключа: подписка ([Subscription]), бот ([Bot]),
 * ссылка узла ([Profile]), ошибка ([Invalid]) или промежуточные состояния.
 */
internal sealed interface KeyResult {
    /** Подписка с готовым превью. */
    data class Subscription(val preview: KeyPreview) : KeyResult {
        /** Добавить можно только активную подписку. */
        val canAdd: Boolean
            get() = preview.document.status == "active"
    }

    /** Ссылка на бота и подключение к нему. */
    data class Bot(val link: String, val connection: BotConnection) : KeyResult

    /** Ссылка узла и разобранный из неё профиль. */
    data class Profile(val config: ShareConfig, val link: String) : KeyResult

    /** Ключ не принят; [message] объясняет причину. */
    data class Invalid(val message: String) : KeyResult

    /** Проверять нечего. */
    data object Empty : KeyResult

    /** Проверка ещё идёт. */
    data object Checking : KeyResult
}
