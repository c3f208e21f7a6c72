/*
 * Renders an account's connections as a list section and as a detail sheet. Both read a shared
 * Russian state line from connectionStateText, so a row subtitle and the sheet text agree for the
 * same link. Row taps pass the link token up through onOpen. The sheet picks one status block in
 * priority order: gone, then connected, then paused, then anything else. Below that it offers the
 * share link, QR code and actions unless the link is gone.
 */
package io.dorvavo.app.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.PrimaryButton
import io.dorvavo.app.components.QrView
import io.dorvavo.app.components.RowItem
import io.dorvavo.app.components.SecondaryButton
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.ShareLinkActions
import io.dorvavo.app.components.Tone
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.BotLink
import io.dorvavo.desktop.model.DorvaVoBot
import io.dorvavo.desktop.service.PlatformServices

/**
 * Account screen section listing the account's connections with their live
 * state from [connectionStateText]. Tapping a row passes its token to [onOpen].
 * Nothing is shown when there are no connections.
 */
@Composable
fun AccountConnectionsSection(
    links: List<BotLink>,
    viaTelegram: Boolean,
    connectedProfileId: String?,
    onOpen: (String) -> Unit,
) {
    if (links.isEmpty()) return
    Section(title = "Подключения аккаунта") {
        links.forEach { link ->
            val live = link.profileId == connectedProfileId
            RowItem(
                title = link.name.ifBlank { "Подключение" },
                subtitle = connectionStateText(link, viaTelegram, live),
                onClick = { onOpen(link.token) },
            )
        }
    }
}

/**
 * Sheet body for a single account connection: a status banner or status text
 * with a connect button, and the "Поделиться" section (link text + QR + copy/share).
 * A `status: "paused"` connection points to the bot ([DorvaVoBot.USERNAME]) when signed in via
 * Telegram. A `gone` one shows an explicit notice and no share section.
 */
@Composable
fun AccountConnectionContent(
    link: BotLink,
    viaTelegram: Boolean,
    connected: Boolean,
    platform: PlatformServices,
    onConnect: () -> Unit,
    onOpenBot: () -> Unit,
) {
    // The link is built once so that the QR code, the visible text and the share actions all use
    // the same string.
    val shareLink = DorvaVoBot.linkOf(link.token)
    Column(
        modifier = Modifier.fillMaxWidth().padding(AppTheme.spacing.l),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.m),
    ) {
        // Gone is checked first, so it overrides both connected and paused; the same flag hides
        // the share section below.
        if (link.gone) {
            Banner("Бот больше не обслуживает это подключение", Tone.Warning)
        } else when {
            // Connected outranks paused, so a paused link that is connected here still shows the
            // success banner.
            connected -> Banner("Это устройство подключено через него", Tone.Success)
            link.status == "paused" -> {
                Banner(
                    "Подключение приостановлено: пока его не возобновят, оно не работает",
                    Tone.Warning,
                )
                // Without Telegram sign-in, a paused link gets only the banner and no resume
                // action.
                if (viaTelegram) {
                    SecondaryButton(
                        "Возобновить в @${DorvaVoBot.USERNAME}",
                        onClick = onOpenBot,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            else -> {
                // Here connected is false and the status is not paused, so the text is "работает"
                // or "готовится", shown capitalized as "Работает".
                Text(
                    text = connectionStateText(link, viaTelegram, connected)
                        .replaceFirstChar { it.uppercase() },
                    style = AppTheme.type.body,
                    color = AppTheme.colors.text,
                )
                PrimaryButton("Подключиться", onClick = onConnect, modifier = Modifier.fillMaxWidth())
            }
        }
        // This mirrors the gone check above, so a gone link shows only its warning.
        if (!link.gone) {
            Section(title = "Поделиться") {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(AppTheme.spacing.l),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.m),
                ) {
                    Text(
                        "На другом устройстве добавьте эту ссылку через «Добавить ссылку из бота» или отсканируйте QR. " +
                            "Одновременно работает одно устройство: второе вытеснит первое.",
                        style = AppTheme.type.bodySmall,
                        color = AppTheme.colors.textSecondary,
                    )
                    QrView(shareLink, platform)
                    Text(shareLink, style = AppTheme.type.bodySmall, color = AppTheme.colors.textSecondary)
                    ShareLinkActions(shareLink)
                }
            }
        }
    }
}

/** RU state line for an account connection row/sheet. */
internal fun connectionStateText(link: BotLink, viaTelegram: Boolean, connected: Boolean): String = when {
    // Branch order sets priority: gone beats connected, and connected beats status. For example, a
    // running link connected on this device reads "работает, подключено на этом устройстве". Any
    // status other than running or paused falls through to "готовится".
    link.gone -> "закончилось или заменено"
    connected -> "работает, подключено на этом устройстве"
    link.status == "running" -> "работает"
    link.status == "paused" -> if (viaTelegram) {
        "приостановлено: возобновите в @${DorvaVoBot.USERNAME}"
    } else {
        "приостановлено"
    }
    else -> "готовится"
}
