/*
 * Renders buttons for sending a link. If the platform reports share support, a primary share
 * button and a copy button are shown. Otherwise copy is the primary action, and a wrapping row
 * opens Telegram, WhatsApp and mail URLs that carry the percent-encoded link. Copying writes the
 * clipboard and shows a toast. Each click lambda is remembered, keyed on the values it captures,
 * so a changed link or platform rebuilds it.
 */
package io.dorvavo.app.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.service.LocalAppContainer
import java.net.URLEncoder

/**
 * Кнопки отправки готовой ссылки. Если платформа поддерживает системное
 * «поделиться», используем его; иначе показываем ссылки в мессенджеры и почту.
 * Копирование в буфер обмена остаётся запасным вариантом.
 */
@Composable
fun ShareLinkActions(link: String, modifier: Modifier = Modifier) {
    val platform = LocalAppContainer.current.platform
    val toaster = LocalToaster.current
    val copy = remember(platform, link, toaster) {
        {
            platform.setClipboardText(link)
            toaster.show("Ссылка скопирована")
        }
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
    ) {
        if (platform.shareSupported) {
            // If shareText returns false, the link is copied instead, so the click still has a
            // visible result.
            val share = remember(platform, link, copy) { { if (!platform.shareText(link)) copy() } }
            PrimaryButton(
                text = "Поделиться ссылкой",
                onClick = share,
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Rounded.Share,
            )
            SecondaryButton(
                text = "Копировать ссылку",
                onClick = copy,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // URLEncoder does form encoding and turns spaces into "+". Replacing them gives "%20",
            // so "a b" becomes "a+b" and then "a%20b". A literal plus is already encoded as "%2B",
            // so this replace does not touch it.
            val encoded = URLEncoder.encode(link, "UTF-8").replace("+", "%20")
            PrimaryButton(
                text = "Копировать ссылку",
                onClick = copy,
                modifier = Modifier.fillMaxWidth(),
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
            ) {
                val tg = remember(platform, encoded) {
                    { platform.openUrl("https://t.me/share/url?url=$encoded") }
                }
                SecondaryButton("Telegram", tg)
                val wa = remember(platform, encoded) {
                    { platform.openUrl("https://wa.me/?text=$encoded") }
                }
                SecondaryButton("WhatsApp", wa)
                // The mailto has no recipient, so the mail client asks for one; the encoded link
                // goes in the body.
                val mail = remember(platform, encoded) {
                    { platform.openUrl("mailto:?subject=DorvaVo&body=$encoded") }
                }
                SecondaryButton("Почта", mail)
            }
        }
    }
}
