package io.dorvavo.desktop.model

/** Жизненный цикл проверки/установки обновления (флоу «проверить → скачать → поставить»). */
sealed interface UpdateState {
    /** Ещё ни разу не проверяли. */
    data object Idle : UpdateState

    /** Идёт проверка. */
    data object Checking : UpdateState

    /** Свежий релиз уже стоит. */
    data object UpToDate : UpdateState

    /** Найден релиз новее. [asset] может быть null. */
    data class Available(val release: AppRelease, val asset: AppAsset?) : UpdateState

    /** Качаем установщик: [done]/[total] в байтах. */
    data class Downloading(val release: AppRelease, val done: Long, val total: Long) : UpdateState

    /** Установка релиза с необязательной пометкой [note]. */
    data class Installing(val release: AppRelease, val note: String?) : UpdateState

    /** Ошибка проверки/скачивания/запуска. */
    data class Failed(val message: String, val release: AppRelease?) : UpdateState
}
