/*
 * Lists the fixed options offered when adding something, each pairing a display title with a
 * rounded Material icon for the add menu's rows.
 */
package io.dorvavo.app.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Menu order follows declaration order because the menu iterates entries directly, so reordering
 * constants reorders rows.
 */
enum class AddChoice(val title: String, val icon: ImageVector) {
    Key("Ключ, ссылка или файл", Icons.Rounded.Link),
    Scan("Сканировать QR", Icons.Rounded.QrCodeScanner),
    Server("Свой сервер", Icons.Rounded.Dns),
    Hosting("Без сервера (хостинг)", Icons.Rounded.Cloud),
    Account("Аккаунт DorvaVo", Icons.Rounded.AccountCircle),
    Manual("Вручную", Icons.Rounded.Edit),
}
