package io.dorvavo.desktop.model

/**
 * Репозитории ядра DorvaVo в виде «владелец/имя».
 */
object CoreRepos {
    /** Официальный репозиторий ядра. */
    const val OFFICIAL = "upstreamowner/DorvaVo"
    /** Форк ядра. */
    const val FORK = "forkmaintainer/DorvaVo"
}
