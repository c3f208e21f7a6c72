/*
 * Enumerates the settings pages, giving each a string id, a Russian title and a rounded Material
 * icon. Declaration order fixes the order of entries, so anything that walks them sees Connection
 * first and About last. The ids let a page be stored or passed as plain text and then mapped back
 * through of.
 */
package io.dorvavo.app.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.ListAlt
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.ui.graphics.vector.ImageVector

/** Settings pages, each with a stable id, a title and an icon. */
enum class SettingsPage(val id: String, val title: String, val icon: ImageVector) {
    Connection("connection", "Подключение", Icons.Rounded.SwapHoriz),
    Vpn("vpn", "VPN и прокси", Icons.Rounded.Route),
    Account("account", "Аккаунт DorvaVo", Icons.Rounded.AccountCircle),
    Services("services", "Сервисы", Icons.Rounded.Key),
    Core("core", "Ядро", Icons.Rounded.Memory),
    Look("look", "Внешний вид", Icons.Rounded.DarkMode),
    Journal("journal", "Журнал", Icons.Rounded.ListAlt),
    Experimental("experimental", "Экспериментальное", Icons.Rounded.Extension),
    About("about", "О программе", Icons.Rounded.Info);

    companion object {
        /**
         * This is a linear search over entries. An unknown or empty id gives null rather than a
         * default page, and ids must stay unique because only the first match is returned.
         */
        fun of(id: String): SettingsPage? = entries.firstOrNull { it.id == id }
    }
}
