/*
 * Builds short Russian status lines for the settings screen from an account's sign-in state and
 * from how many profiles use a service. serviceStatus picks a phrase for each AuthStatus case, and
 * serviceUsage prefixes a service's description with a profile count.
 */
package io.dorvavo.app.settings

import io.dorvavo.app.text.Fmt
import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.model.AuthStatus
import io.dorvavo.desktop.model.Profile

/** One line about a service session. */
fun serviceStatus(status: AuthStatus, now: Long): String = when (status) {
    AuthStatus.SignedOut -> "вход не выполнен"
    is AuthStatus.Checking -> "проверяю вход…"
    is AuthStatus.SignedIn ->
        "вход выполнен" + (if (status.login.isNotBlank()) ": ${status.login}" else "") +
                " · проверено ${Fmt.ago(now - status.checkedAt)}"
    is AuthStatus.Expired ->
        "сессия истекла" + (if (status.login.isNotBlank()) ": ${status.login}" else "")
    is AuthStatus.NeedsCheck -> "сервис просит проверку — войдите заново"
    is AuthStatus.Busy -> status.step
    is AuthStatus.Failed -> status.message
}

/** What a service is used for, counting the profiles it carries traffic in. */
fun serviceUsage(kind: AccountKind, profiles: List<Profile>): String {
    // A profile counts once even when several of its carriers match this kind.
    val used = profiles.count { p -> p.carriers.any { AccountKind.of(it.type) == kind } }
    val what = when (kind) {
        AccountKind.Yandex -> "Документ и Доска Яндекса"
        AccountKind.Mailru -> "Документ Mail.ru"
        AccountKind.Max -> "MAX"
    }
    // When no profile uses the service, only its description is shown.
    if (used == 0) return what
    // The count comes first, with its noun form chosen by Fmt.plural from three forms, then the
    // description after a middle dot.
    return "в $used ${Fmt.plural(used, "профиле", "профилях", "профилях")} · $what"
}
