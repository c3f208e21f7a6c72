/*
 * Defines the serializable node modes, each holding its command-line value, a display label and a
 * description. The companion's of turns a command-line string back into a mode, and any unmatched
 * string gives L4.
 */
package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/**
 * Режим ноды.
 */
@Serializable
enum class NodeMode(val cli: String, val label: String, val about: String) {

    /**
     * The cli value is empty, so of("") and any unknown string both resolve to L4.
     */
    L4(
        "",
        "L4: потоки TCP",
        "Подходит всем и ничего не требует от сервера. Так работает нода по умолчанию.",
    ),

    L3(
        "l3",
        "L3: IP-пакеты",
        "Пропускает IP-пакеты целиком, с UDP и ICMP. Серверу нужны iptables " +
            "и systemd 231+: каналу даётся право CAP_NET_RAW, а пока он работает, " +
            "исходящие TCP-RST ядра с адреса сервера отбрасываются. Это касается " +
            "и других сервисов на этом адресе.",
    );

    /**
     * of trims and lowercases its input before matching, so " L3 " yields L3.
     */
    companion object {
        /** Неизвестное значение читаем как штатное, а не падаем. */
        fun of(cli: String): NodeMode = entries.firstOrNull { it.cli == cli.trim().lowercase() } ?: L4
    }
}
