package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/** How this device relays its clients' traffic when it is the exit node. */
@Serializable
enum class ExitBackend(val label: String) {
    L4("Потоки (L4)"),
    L3("Пакеты (L3)"),
}

/** What the backend does here; [needs] is what L3 still lacks on this device (empty: nothing). */
fun ExitBackend.describe(needs: String): String = when (this) {
    // L4 ignores [needs]. For L3 an empty [needs] adds nothing, so the text reads as ready.
    ExitBackend.L4 -> "Пересылает соединения TCP. Ничего не требует."
    ExitBackend.L3 -> "Пересылает IP-пакеты целиком, с UDP и ICMP." +
        if (needs.isEmpty()) "" else " Нужно: $needs."
}
