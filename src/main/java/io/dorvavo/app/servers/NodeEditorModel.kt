package io.dorvavo.app.servers

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.dorvavo.app.nav.Dest
import io.dorvavo.app.profiles.ProfileActions
import io.dorvavo.app.shell.connectAsClient
import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.model.Carrier
import io.dorvavo.desktop.model.InstalledChannel
import io.dorvavo.desktop.model.NodeDocuments
import io.dorvavo.desktop.model.NodeMode
import io.dorvavo.desktop.model.NodeScript
import io.dorvavo.desktop.model.NodeTransports
import io.dorvavo.desktop.model.NodeWizardException
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.ProfileSource
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.model.YandexTelemost
import io.dorvavo.desktop.service.AppContainer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Нода на своём сервере: новая ([channel] == null, ставится [install]) или уже стоящая
 * (читается [load], правки — [apply]/[discard]). Все вызовы сервера идут через единый [link].
 */
@Stable
class NodeEditorModel(
    private val container: AppContainer,
    private val link: ServerLink,
    val serverId: String,
    /** Канал стоящей ноды; null — нода ещё не поставлена. */
    val channel: String?,
    /** Быстрая установка: с настройками по умолчанию. */
    val quick: Boolean,
    private val scope: CoroutineScope,
    private val verifier: NodeVerifier = NodeVerifier(container),
) {
    /** Нода, как её последний раз прочитали с сервера. */
    var saved by mutableStateOf<InstalledChannel?>(null)
        private set

    // ───── Правки. ──────────────────────────────────────────────────────────
    /** Порт; пустой у новой ноды — любой свободный. */
    var port by mutableStateOf("")
    var mode by mutableStateOf(NodeMode.L4)
    /** Имя профиля на этом устройстве; пустое — по адресу сервера. */
    var name by mutableStateOf("")
    /**
     * One value per transport type; setting a type again replaces its value.
     */
    private var carriers by mutableStateOf<Map<TransportType, String>>(emptyMap())
    private var scripts by mutableStateOf<Map<String, String>>(emptyMap())

    private var busyText by mutableStateOf<String?>(null)
    /** Идущая проверка ноды важнее своего текста. */
    val busy: String? get() = verifier.stage ?: busyText

    var error by mutableStateOf<String?>(null)
        private set

    /** Короткое сообщение об удачном действии или подсказка. */
    var notice by mutableStateOf<String?>(null)
        private set

    /** Нода поставлена, но проверка не прошла. */
    var verifyFailed by mutableStateOf<String?>(null)
        private set

    /** Нода удалена с сервера: её страница закрывается. */
    var removed by mutableStateOf(false)
        private set

    /** Куда перейти, когда новая нода готова. */
    var done by mutableStateOf<Dest.Node?>(null)
        private set

    private var job: Job? = null
    private var installed: InstalledChannel? = null
    private var made: Profile? = null

    /** Адрес сервера: из сохранённого сервера, иначе часть id до двоеточия. */
    val host: String
        get() = container.settings.settings.value.knownServers
            .firstOrNull { serverIdOf(it) == serverId }?.host ?: serverId.substringBefore(':')

    fun carrier(type: TransportType): String = carriers[type].orEmpty()
    fun setCarrier(type: TransportType, value: String) {
        carriers = carriers + (type to value)
    }

    fun script(id: String): String = scripts[id].orEmpty()
    fun setScript(id: String, value: String) {
        // A Telemost link is kept in its normal form.
        scripts = scripts + (id to if (id == TELEMOST) YandexTelemost.clean(value) else value)
    }

    /** Сколько настроек изменено против прочитанной ноды. */
    val changes: Int
        get() {
            // A new node has nothing read yet, so it counts no changes.
            val s = saved ?: return 0
            val e = edited(s)
            return listOf(
                s.port != e.port,
                s.mode != e.mode,
                s.carriers.toSet() != e.carriers.toSet(),
                s.scripts.map { it.id to it.value }.toSet() != e.scripts.map { it.id to it.value }.toSet(),
            ).count { it }
        }

    /** Что мешает применить или поставить; null — ничего. */
    val problem: String?
        get() = when {
            // A blank port is allowed and means any free port; anything else must be in range.
            port.isNotBlank() && port.trim().toIntOrNull() !in 1..65535 -> "Порт — число от 1 до 65535"
            // The probe's L3 text is itself the message shown, and it blocks only the L3 mode.
            mode == NodeMode.L3 && link.probe(serverId)?.l3 != null -> link.probe(serverId)?.l3
            // A Mail.ru value that cleanMailru cannot turn into a public link blocks saving.
            carrier(TransportType.MAILRU).isNotBlank() && NodeTransports.cleanMailru(carrier(TransportType.MAILRU)) == null ->
                "Нужна публичная ссылка на документ Mail.ru: https://cloud.mail.ru/public/…"
            else -> null
        }

    /** Прочитать ноду с сервера. */
    fun load() {
        // A new node has no channel and nothing to read.
        val ch = channel ?: return
        run("Читаю ноду…") {
            // Reads pass retry = true; the calls that write to the server do not.
            show(link.call(serverId, retry = true) { it.showChannel(ch, link.sudo(serverId)) })
        }
    }

    /** Вернуть правки к прочитанной ноде. */
    fun discard() {
        saved?.let(::show)
        error = null
    }

    /** Записать правки на сервер и перезапустить ноду. */
    fun apply() {
        // Nothing can be applied before the node has been read.
        val s = saved ?: return
        problem?.let { error = it; return }
        run("Применяю настройки ноды…") {
            // The edit is laid over the saved node, so its channel, key, state and script settings
            // carry over.
            val node = link.call(serverId) { it.applyChannel(edited(s), link.sudo(serverId)) }
            // The local profile follows the node: a new port or carriers would leave it stale.
            localProfile(s)?.let { container.profiles.upsert(profileOf(node, it)) }
            show(node)
        }
    }

    /** Поставить новую ноду, завести её профиль и проверить её. */
    fun install() {
        problem?.let { error = it; return }
        run("Ставлю ноду на сервер…") {
            // Every install gets a fresh key; a blank port goes to the server as 0.
            val setup = edited(null).copy(key = container.platform.newSecret())
            val node = link.call(serverId) { it.installChannel(setup, link.sudo(serverId)) }
            // The node and its profile are kept so retry, keep and remove can act after a failed
            // check.
            installed = node
            val profile = profileOf(node, null)
            container.profiles.upsert(profile)
            // The new profile becomes the selected one.
            container.settings.update { it.copy(selectedProfileId = profile.id) }
            made = profile
            prove(profile)
        }
    }

    /** Проверить ноду ещё раз. */
    fun retryVerify() {
        val profile = made ?: return
        run("Проверяю ноду…") { prove(profile) }
    }

    /** Оставить ноду, хоть проверка и не прошла. */
    fun keepAnyway() {
        val node = installed ?: return
        verifyFailed = null
        done = Dest.Node(serverId, node.channel)
    }

    /** Убрать не прошедшую проверку ноду с сервера и её профиль. */
    fun removeFailed() {
        run("Удаляю ноду с сервера…") {
            // The server is cleared first: if that call fails, run catches the error and the
            // profile and fields stay for another try.
            installed?.let { node -> link.call(serverId) { it.removeChannel(node.channel, link.sudo(serverId)) } }
            made?.let { container.profiles.delete(it.id) }
            installed = null
            made = null
            verifyFailed = null
        }
    }

    /** Остановить стоящую ноду и удалить её с сервера вместе с её профилем на этом устройстве. */
    fun remove() {
        val node = saved ?: return
        run("Удаляю ноду с сервера…") {
            link.call(serverId) { it.removeChannel(node.channel, link.sudo(serverId)) }
            localProfile(node)?.let { ProfileActions(container).delete(it) }
            removed = true
        }
    }

    /** Проверить с сервера, что нода может пользоваться своими документами. */
    fun checkDocument() {
        run("Проверяю документ…") {
            // The edited values are checked, so document links not yet applied can be tried.
            val documents = edited(saved).carriers
                .filter { it.type == TransportType.MAILRU || it.type == TransportType.VYANDEX }
            if (documents.isEmpty()) throw NodeWizardException("Сначала укажите документ")
            // Documents are checked one by one; the first failure stops the rest and becomes the
            // error.
            documents.forEach { d -> link.call(serverId, retry = true) { it.checkDocument(d) } }
            notice = "Документ доступен с сервера"
        }
    }

    /** Подключить это устройство к ноде; профиль заводится, если его ещё нет. */
    fun connectHere() {
        val node = saved ?: return
        // This runs outside [run] and may store a new profile.
        connectAsClient(container, localOrNew(node))
    }

    /** Профиль ноды на этом устройстве; если его нет — заводится. */
    suspend fun adopt(): Profile {
        val node = saved ?: throw NodeWizardException("Нода ещё не прочитана")
        return localOrNew(node)
    }

    fun createYandexDocument() {
        run("Создаю документ на Яндекс Диске…") {
            setCarrier(TransportType.VYANDEX, container.accounts.createDocument(AccountKind.Yandex, documentName()))
        }
    }

    fun createMailruDocument() {
        run("Создаю документ в Облаке Mail.ru…") {
            val url = container.accounts.createDocument(AccountKind.Mailru, documentName())
            // When cleanMailru cannot read the returned link, the raw link is kept.
            setCarrier(TransportType.MAILRU, NodeTransports.cleanMailru(url) ?: url)
        }
    }

    /** Открывает Телемост со входом в Яндекс и ждёт, пока на странице появится ссылка на встречу. */
    fun createTelemost() {
        run(YandexTelemost.HINT) {
            setScript(TELEMOST, container.accounts.createTelemost(documentName()))
        }
    }

    fun createBoard() {
        run("Создаю доску…") {
            setScript(BOARD, link.call(serverId) { it.createBoard() })
        }
    }

    fun createCupsRooms() {
        run("Создаю комнаты cups.online…") {
            setCarrier(TransportType.CUPSONLINE, link.call(serverId) { CupsRoomsRequest()(it) })
        }
    }

    fun createAvitoRooms() {
        run("Создаю комнаты Авито…") {
            setScript(AVITO, link.call(serverId) { AvitoRoomsRequest()(it) })
        }
    }

    // ───── Internals. ──────────────────────────────────────────────────────

    private fun show(node: InstalledChannel) {
        // Overwrites every field, unapplied edits included.
        saved = node
        port = node.port.toString()
        mode = node.mode
        carriers = node.carriers.associate { it.type to it.value }
        scripts = node.scripts.associate { it.id to it.value }
    }

    /** Нода с правками поверх [base]; у новой ноды [base] нет. */
    private fun edited(base: InstalledChannel?): InstalledChannel = InstalledChannel(
        channel = base?.channel ?: channel.orEmpty(),
        port = port.trim().toIntOrNull() ?: 0,
        key = base?.key.orEmpty(),
        state = base?.state.orEmpty(),
        mode = mode,
        carriers = CARRIERS.mapNotNull { t ->
            carrier(t).trim().takeIf { it.isNotEmpty() }
                ?.let { Carrier(t, if (t == TransportType.MAILRU) NodeTransports.cleanMailru(it) ?: it else it) }
        },
        scripts = SCRIPTS.mapNotNull { id ->
            script(id).trim().takeIf { it.isNotEmpty() }?.let { value ->
                NodeScript(id, value, base?.scripts?.firstOrNull { it.id == id }?.settings.orEmpty())
            }
        },
    )

    /**
     * An earlier failure is cleared first. Only NodeWizardException becomes verifyFailed; other
     * errors go up to [run]'s error.
     */
    private suspend fun prove(profile: Profile) {
        verifyFailed = null
        try {
            verifier.verify(profile, link.probe(serverId)?.addresses.orEmpty(), profile.transport)
            done = installed?.let { Dest.Node(serverId, it.channel) }
        } catch (e: NodeWizardException) {
            verifyFailed = e.message ?: "Проверка не прошла"
        }
    }

    /** Прямой адрес ноды; IPv6 — в квадратных скобках. */
    private fun direct(port: Int): String = if (':' in host) "[$host]:$port" else "$host:$port"

    /** Профиль этой ноды на устройстве: по ключу или по прямому адресу. */
    private fun localProfile(node: InstalledChannel): Profile? {
        // Both forms are matched: host "h" and port 443 give "h:443" and "[h]:443".
        val addresses = setOf("$host:${node.port}", "[$host]:${node.port}")
        // A match by key counts only when the node has a key; a match by direct address counts
        // only for profiles that have one.
        return container.profiles.profiles.value.firstOrNull { p ->
            (node.key.isNotEmpty() && p.secret == node.key) ||
                (p.secret.isNotBlank() &&
                    p.carriers.any { it.type == TransportType.DIRECT && it.value.trim() in addresses })
        }
    }

    /**
     * An existing profile is reused; otherwise a new one is stored first.
     */
    private fun localOrNew(node: InstalledChannel): Profile =
        localProfile(node) ?: profileOf(node, null).also { container.profiles.upsert(it) }

    /** Профиль по ноде: прямой адрес главным, остальные транспорты ноды за ним. */
    private fun profileOf(node: InstalledChannel, base: Profile?): Profile {
        // A new profile is named after the server when no name was typed.
        val profile = base ?: Profile(
            id = container.profiles.newId(),
            name = name.trim().ifEmpty { "Сервер · $host" },
            transport = TransportType.DIRECT,
            source = ProfileSource.Node,
            createdAt = container.platform.now(),
        )
        // An existing profile keeps its id, name and source; its address, extra carriers and key
        // are replaced by the node's. The node's scripts are not copied.
        return profile.copy(
            transport = TransportType.DIRECT,
            value = direct(node.port),
            extra = node.carriers,
            secret = node.key,
        )
    }

    /**
     * With no typed name, the name of the node's local profile is used, if one is found.
     */
    private fun documentName(): String = NodeDocuments.fileName(
        profileName = name.trim().ifEmpty { saved?.let(::localProfile)?.name.orEmpty() },
        nodeName = channel.orEmpty(),
        stamp = container.platform.now(),
    )

    private fun run(doing: String, block: suspend () -> Unit) {
        // One job at a time; a call made while one runs is dropped, not queued.
        if (job?.isActive == true) return
        // The old error and notice are cleared as soon as the new job starts.
        busyText = doing
        error = null
        notice = null
        job = scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: NodeWizardException) {
                // A sudo failure gets its own hint instead of the exception text.
                error = if (e.sudo) "Нужен пароль sudo: введите его на странице сервера" else e.message
            } catch (e: Exception) {
                error = e.message ?: "Не получилось"
            } finally {
                // The busy text is cleared on success, failure and cancellation alike.
                busyText = null
            }
        }
    }

    /**
     * The order of these lists sets the order of carriers and scripts sent to the server and of
     * the fields on screen.
     */
    companion object {
        /** Транспорты ноды, кроме прямого. */
        val CARRIERS = listOf(TransportType.CUPSONLINE, TransportType.MAILRU, TransportType.VYANDEX)

        const val TELEMOST = "telemost"
        const val BOARD = "board"
        const val AVITO = "avito"

        /** Скрипты-транспорты ноды. */
        val SCRIPTS = listOf(TELEMOST, BOARD, AVITO)
    }
}
