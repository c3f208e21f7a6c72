package io.dorvavo.app.servers

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.dorvavo.desktop.model.InstalledChannel
import io.dorvavo.desktop.model.NodeWizardException
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.ProfileSource
import io.dorvavo.desktop.model.ServerProbe
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.service.AppContainer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Состояние одной серверной карточки: единый SSH-доступ [link] + список её нод.
 */
class ServerScreenModel(
    private val container: AppContainer,
    private val link: ServerLink,
    val serverId: String,
    private val scope: CoroutineScope,
) {
    /** Форма входа, через которую подключаемся к серверу. */
    val login: LoginForm = LoginForm(link).also { form ->
        // Подставляем данные сервера, если он уже сохранён.
        container.settings.settings.value.knownServers
            .firstOrNull { serverIdOf(it) == serverId }?.let(form::prefill)
    }

    var channels by mutableStateOf<List<InstalledChannel>?>(null)
        private set
    var busy by mutableStateOf<String?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /** Пароль sudo, введённый пользователем. */
    var sudoInput by mutableStateOf("")

    private var job: Job? = null

    /** Доступ к серверу уже открыт. */
    val hasAccess: Boolean get() = link.hasAccess(serverId)

    /** Серверу нужен пароль sudo, а мы его ещё не взяли. */
    val needsSudo: Boolean get() = link.needsSudo(serverId) && link.sudo(serverId).isEmpty()

    /** Последняя проба сервера. */
    val probe: ServerProbe? get() = link.probe(serverId)

    /** Адрес сервера: из сохранённого сервера, иначе часть id до двоеточия. */
    val host: String get() {
        // For an IPv6 id this cuts at the first colon, so the saved host takes priority.
        val fromId = serverId.substringBefore(':')
        val known = container.settings.settings.value.knownServers
            .firstOrNull { serverIdOf(it) == serverId }
        return known?.host ?: fromId
    }

    /** Прочитать список нод этого сервера (по уже открытому единому доступу). */
    fun load() = run("Читаю ноды на сервере…") {
        // The sudo password is handed to link before reading, so the read can run with sudo; an
        // empty field leaves the previous value in place.
        if (sudoInput.isNotEmpty()) link.setSudo(serverId, sudoInput)
        channels = link.channels(serverId)
    }

    /** Перечитать сервер и список его нод. */
    fun refresh() = run("Читаю сервер…") {
        link.refresh(serverId)
        channels = link.channels(serverId)
    }

    /** Подключиться через форму входа и прочитать ноды. */
    fun connect() = run("Подключаюсь к серверу…") {
        // null from the form means the connection did not open (for example, the host key is not
        // trusted yet), so the list is not read. The list is read for the id the form logged in to.
        login.connect()?.let { channels = link.channels(it) }
    }

    /** Доверить хост-ключ и прочитать ноды. */
    fun trust() = run("Подключаюсь к серверу…") {
        login.trust()?.let { channels = link.channels(it) }
    }

    /** Закрыть SSH-соединение — отключиться от сервера. */
    fun closeAccess() {
        link.closeAccess(serverId)
        // null, not an empty list: the nodes are unknown until the next read.
        channels = null
    }

    /** Забыть сервер. */
    fun forget() {
        link.forget(serverId)
    }

    /** Имя локального профиля этой ноды: по ключу или по прямому адресу host:port. */
    fun localName(info: InstalledChannel): String? {
        // Both forms are matched because a DIRECT carrier may hold the host bare or in square
        // brackets, which is how an IPv6 address with a port is written, e.g. "[::1]:443".
        val addresses = setOf("$host:${info.port}", "[$host]:${info.port}")
        val profile = container.profiles.profiles.value.firstOrNull { p ->
            (info.key.isNotEmpty() && p.secret == info.key) ||
                (p.secret.isNotBlank() &&
                    p.carriers.any { it.type == TransportType.DIRECT && it.value.trim() in addresses })
        }
        return profile?.name
    }

    /** Запускает [block], если ничего не выполняется; пока идёт — показывает [message], ошибку кладёт в [error]. */
    private fun run(message: String, block: suspend () -> Unit) {
        // Drops the call instead of queueing it: while a previous operation is still running,
        // load/refresh/connect/trust do nothing, so a double click never starts two concurrent SSH
        // operations.
        if (job?.isActive == true) return
        busy = message
        error = null
        job = scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not shown to the user as an error; busy is
                // still cleared in finally.
                throw e
            } catch (e: NodeWizardException) {
                // A sudo error other than the "enter password" prompt means the password that was
                // sent was rejected, so a shorter message replaces it.
                error = if (e.sudo && e.message != "Введите пароль sudo") "sudo не принял пароль" else e.message
            } catch (e: Exception) {
                error = e.message ?: "Не получилось"
            } finally {
                busy = null
            }
        }
    }
}

/** Профиль собственной ноды: источник Node или есть phpNode. */
val Profile.isOwnNode: Boolean get() = source == ProfileSource.Node || phpNode != null

/** Название транспорта для списков и полей. */
val TransportType.title: String
    get() = when (this) {
        TransportType.DIRECT -> "Прямое подключение"
        TransportType.MAILRU -> "Облако Mail.ru"
        TransportType.VYANDEX -> "Яндекс Диск"
        TransportType.CUPSONLINE -> "cups.online"
    }

/** Состояние службы ноды по-русски. */
fun nodeStateText(state: String): String = when (state) {
    "active" -> "работает"
    "failed" -> "сбой"
    "" -> "состояние неизвестно"
    "deactivating", "inactive" -> "остановлена"
    "activating", "reloading" -> "запускается"
    else -> state
}
