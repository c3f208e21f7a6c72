package io.dorvavo.desktop.model

/** Автозахват ссылки на встречу из веб-версии Яндекс.Телемоста. */
object YandexTelemost {
    /**
     * The polling script only matches /j/ links on this same host, so the two must change
     * together.
     */
    const val SITE = "https://telemost.yandex.ru/"

    const val HINT = "Нажмите «Создать видеовстречу» в окне Телемоста"

    /**
     * Delegates to NodeTransports.cleanTelemost, so Telemost links are normalized the same way in
     * both places.
     */
    fun clean(url: String): String = NodeTransports.cleanTelemost(url)

    /** Скрипт опроса страницы: возвращает JSON с состоянием и, если есть, ссылкой /j/ на встречу. */
    fun script(name: String): String = """(() => {
  const m = location.href.match(/^https:\/\/telemost\.yandex\.ru\/j\/[0-9]{6,32}/);
  return JSON.stringify(m ? {state: 'done', url: m[0]} : {state: 'waiting'});
})()"""
}
