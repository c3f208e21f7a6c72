@file:JvmName("DorvaVoBotKt")

package io.dorvavo.desktop.model

/**
 * Сумма в копейках текстом: тысячи через пробел, копейки после запятой,
 * если они есть.
 */
fun moneyText(minor: Long, currency: String = ""): String {
    val whole = (minor / 100).toString()
        .reversed()
        .chunked(3)
        .joinToString(" ")
        .reversed()

    val kop = minor % 100

    return if (kop == 0L) "$whole ${currency.ifEmpty { "" }}"
    else "$whole,${kop.toString().padStart(2, '0')} ${currency.ifEmpty { "" }}"
}

/**
 * Подпись аккаунта по способу входа.
 */
fun BotSession.accountLabel(): String =
    if (viaTelegram) "Telegram, id $userId" else "по почте, № $userId"
