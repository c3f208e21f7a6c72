package io.dorvavo.desktop.model

/** Ссылка на документ Яндекса вместе с заголовком Cookie для его скачивания. */
data class YandexDocument(val url: String, val cookieHeader: String) {
    // Куки не выводятся, чтобы не попадать в логи.
    override fun toString(): String = "YandexDocument($url)"
}
