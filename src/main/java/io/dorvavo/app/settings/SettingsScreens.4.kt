package io.dorvavo.app.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import io.dorvavo.app.components.Banner
import io.dorvavo.app.components.SecondaryButton
import io.dorvavo.app.components.Section
import io.dorvavo.app.components.Tone
import io.dorvavo.app.components.localToaster
import io.dorvavo.app.shell.localNavigator
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.model.AuthStatus
import io.dorvavo.desktop.service.AccountException
import io.dorvavo.desktop.service.localAppContainer

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

private val settingsTabs = listOf(
    SettingsTab("account", "Аккаунт", Icons.Outlined.Person),
    SettingsTab("purchases", "Покупки", Icons.Outlined.ShoppingBag),
    SettingsTab("vm", "Броузер", Icons.Outlined.DesktopWindows),
    SettingsTab("appearance", "Тема", Icons.Outlined.AutoAwesome),
    SettingsTab("notifications", "Уведомления", Icons.Outlined.Notifications),
    SettingsTab("services", "Сервисы", Icons.Outlined.Security),
    SettingsTab("legal", "Правовое", Icons.Outlined.Description),
    SettingsTab("shortcuts", "Клавиатура", Icons.Outlined.Keyboard),
    SettingsTab("about", "О приложении", Icons.Outlined.Info),
)

@Composable
private fun ServicesPage() {
    val container = localAppContainer.current
    val navigator = localNavigator.current
    val toaster = localToaster.current
    val scope = rememberCoroutineScope()
    val statuses = container.accounts.status.collectAsState()
    val profiles by container.profiles.profiles.collectAsState()
    val settings by container.settings.settings.collectAsState()
    // Holds the open link of a just-created account together with its kind, so the banner appears
    // only under that kind's section; cleared by sign-out, cancel, a new sign-in or opening the
    // profile.
    var createdLink by remember { mutableStateOf<Pair<AccountKind, String>?>(null) }

    // Keyed on Unit, so the background check runs once when the page enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { container.accounts.checkAllInBackground() }

    // Runs a UI action on the composition scope and turns failures into a toast. Cancellation is
    // rethrown first so coroutine cancellation keeps propagating instead of being reported as an
    // error.
    fun act(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: AccountException) {
                // An AccountException flagged as cancelled is swallowed silently; any other
                // account error shows its message or a generic fallback.
                if (!exception.cancelled) toaster.show(exception.message ?: "Не получилось")
            } catch (exception: Exception) {
                toaster.show(exception.message ?: "Не получилось")
            }
        }
    }

    Text(
        "Войдите один раз: Яндекс режет проверку, а ваши ноды получают сессию сами. Пароль DorvaVo не видит.",
        color = AppTheme.colors.textSecondary, style = AppTheme.type.body,
    )
    // Only kinds that sign in get a section; an absent status entry is treated as SignedOut.
    AccountKind.entries.filter { it.signsIn }.forEach { kind ->
        val status = statuses.value[kind] ?: AuthStatus.SignedOut
        Section(kind.label) {
            when (status) {
                is AuthStatus.SignedIn -> {
                    // This branch is entered only for SignedIn, so busy is true only if Checking
                    // is itself a SignedIn subtype; otherwise the sign-out button is always
                    // enabled here.
                    val busy = status is AuthStatus.Checking
                    SettingsRow(status.email) {
                        SecondaryButton(
                            "Разлогиниться",
                            { act { container.accounts.signOut(kind); createdLink = null } },
                            if (kind == AccountKind.Yandex) StoreElement("yandex-signout") else null, enabled = !busy,
                        )
                    }
                    if (kind == AccountKind.Yandex) {
                        val yandexPassport = status.passport
                        // tokenExpiresAt is compared with the current time in whole seconds, so it
                        // is read as epoch seconds; null when the passport or its expiry is
                        // absent.
                        val secondsLeft = yandexPassport?.tokenExpiresAt?.let { it - System.currentTimeMillis() / 1000 }
                        // Integer division floors to whole days, e.g. 3.5 days left (302400 s)
                        // shows as 3 and 30 minutes left shows as 0, which reads as expired.
                        val d = secondsLeft?.let { it / 86400 }
                        SettingsNote(
                            when {
                                d == null -> "Действие аккаунта проверено"
                                d <= 0 -> "Действие аккаунта истекло"
                                d < 7 -> "Действие аккаунта истечёт через $d дн."
                                else -> "Действие аккаунта активно"
                            },
                            tone = when {
                                // Tone uses raw seconds, not whole days, so a token with a few
                                // hours left is Danger only once it has actually passed zero;
                                // under 604800 s (7 days) is Warning.
                                secondsLeft==null || secondsLeft<=0 -> NoticeTone.Danger; secondsLeft<7L * 86400 -> NoticeTone.Warning; else -> NoticeTone.Success
                            },
                        )
                    }
                }
                AuthStatus.SignedOut -> Text(
                    container.accounts.descriptionFor(kind), color = AppTheme.colors.textSecondary, style = AppTheme.type.body,
                )
                else -> {
                    Text(
                        when (status) {
                            AuthStatus.Checking -> "Ищу аккаунт"
                            AuthStatus.SigningIn -> "Вход открыт во временном окне ОС"
                            is AuthStatus.Expired -> status.message; is AuthStatus.Failed -> status.message; else -> ""
                        },
                        color = when (status) {
                            is AuthStatus.Expired -> AppTheme.colors.warning; is AuthStatus.Failed -> AppTheme.colors.error; else -> AppTheme.colors.accent
                        }, style = AppTheme.type.label, fontWeight = FontWeight.Medium,
                        maxLines = if (status == AuthStatus.Checking) 1 else Int.MAX_VALUE,
                        overflow = if (status == AuthStatus.Checking) TextOverflow.Ellipsis else TextOverflow.Clip,
                    )
                    // For Dorvavo the account is created with the default profile, or the first
                    // profile when none is set, plus the system time zone and language; other
                    // kinds start the regular sign-in.
                    SecondaryButton(if (status == AuthStatus.Checking) "Проверяю" else "Подключить аккаунт", { act { if (kind == AccountKind.Dorvavo) {
                        val created = container.accounts.createDorvavoAccount(
                            settings.selectedProfileId ?: profiles.firstOrNull()?.id, container.platform.systemTimeZone(), container.platform.systemLanguageTag(),
                        ); createdLink = kind to created.openUri
                    } else {
                        container.accounts.beginSignIn(kind); createdLink = null
                    } } }, if (kind == AccountKind.Yandex) StoreElement("yandex-signin") else null, enabled = status !is AuthStatus.Checking && status !is AuthStatus.SigningIn)
                    // Cancel is offered only after a failure or expiry, to reset the kind back out
                    // of that state.
                    if (status is AuthStatus.Failed || status is AuthStatus.Expired) {
                        GhostButton("Отменить", {
                            act { container.accounts.cancelSignIn(kind); createdLink = null }
                        })
                    }
                }
            }
        }
        // The banner for a freshly created account belongs to the section of its kind
        val command = createdLink?.takeIf { it.first == kind }
        if (command != null) {
            Banner(
                "Документ готов", tone = Tone.Success, primaryAction = "Профиль",
                onPrimary = { val p = command.second; navigator.openWebsite("https://profile.example/profile?command=${p.removePrefix("dorvavo://profile?command=")}"); createdLink = null },
                secondaryAction = "Скопировать", onSecondary = { container.platform.setClipboardText(command.second); toaster.show("Ссылка скопирована") },
            )
        }
    }
    // Any status other than SignedOut counts, including Checking and Failed, so a forced recheck
    // is offered for them too.
    val anyConnected = statuses.value.values.any { it !is AuthStatus.SignedOut }
    if (anyConnected) {
        SecondaryButton("Проверить все", { container.accounts.checkAllInBackground(force = true) })
    }
    Text(
        "Сервис может заблокировать аккаунт, которым пользуются так. Авторы DorvaVo за это не отвечают. Cups.online и прямое подключение входа не требуют.",
        color = AppTheme.colors.textMuted, style = AppTheme.type.bodySmall,
    )
}
