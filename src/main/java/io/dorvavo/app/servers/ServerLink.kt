package io.dorvavo.app.servers

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.dorvavo.desktop.model.InstalledChannel
import io.dorvavo.desktop.model.KnownServer
import io.dorvavo.desktop.model.NodeCoreSource
import io.dorvavo.desktop.model.NodeServers
import io.dorvavo.desktop.model.NodeWizardException
import io.dorvavo.desktop.model.ServerProbe
import io.dorvavo.desktop.model.SshTarget
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.NodeWizardService
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Stable identity of a server as the user knows it: where to call,
 *  as whom. */
fun serverIdOf(host: String, port: Int, user: String): String =
    "${host.trim()}:$port:${user.trim()}"

/**
 * Same identity as the three-part form: host and user trimmed, port as is.
 */
fun serverIdOf(server: KnownServer): String =
    serverIdOf(server.host, server.port, server.user)

/**
 * Держит параметры входа на серверы вне экранов.
 *
 * Сессия сервиса переоткрывается лениво, перед вызовом, когда она открыта
 * к другому серверу или простаивает дольше [IDLE_MS]. [call] сериализует
 * вызовы мьютексом, не давая соседнему экрану перехватить текущую сессию.
 */
class ServerLink(private val container: AppContainer) {

    private val service = container.nodeWizard
    private val settings = container.settings
    private val lock = Mutex()

    private class Access(val target: SshTarget, val source: NodeCoreSource)

    /** Параметры доступа по serverId: чтобы открыть сессию заново. */
    private val access = mutableStateMapOf<String, Access>()

    /** Пароль sudo по serverId, в памяти сеанса. */
    private val sudo = mutableStateMapOf<String, String>()

    /** С каким сервером сейчас открыта сессия и когда был последний ответ. */
    var openTo by mutableStateOf<String?>(null)
        private set
    private var lastReply = 0L

    /** Результат последнего входа по serverId. */
    private val probes = mutableStateMapOf<String, ServerProbe>()

    /** Ключ хоста, требующий подтверждения, и вход, который не вышел. */
    var hostKeyPrompt by mutableStateOf<HostKeyPrompt?>(null)
        private set
    private var pending: Access? = null

    fun hasAccess(serverId: String) = serverId in access
    fun probe(serverId: String): ServerProbe? = probes[serverId]
    fun needsSudo(serverId: String): Boolean = probes[serverId]?.sudo == "password"
    fun sudo(serverId: String): String = sudo[serverId].orEmpty()
    fun setSudo(serverId: String, password: String) {
        sudo[serverId] = password
    }

    /**
     * Входит и запоминает параметры для последующих вызовов. Без заданного
     * ключа хоста берётся запомненный.
     */
    suspend fun connect(target: SshTarget, source: NodeCoreSource = NodeCoreSource.Official): String {
        // serverIdOf trims the host and user, so the id matches the trimmed target stored below.
        val serverId = serverIdOf(target.host, target.port, target.user)
        val known = settings.settings.value.knownHostKeys[NodeServers.hostKeyId(target.host, target.port)].orEmpty()
        val resolved = target.copy(
            host = target.host.trim(),
            user = target.user.trim(),
            hostKey = target.hostKey.ifEmpty { known },
        )
        val login = Access(resolved, source)
        lock.withLock { open(serverId, login) }
        return serverId
    }

    /**
     * Подтверждает показанный ключ хоста: запоминает его и входит заново
     * с этим ключом.
     */
    suspend fun trust(): String {
        val prompt = hostKeyPrompt ?: throw NodeWizardException("Нечего подтверждать")
        val login = pending ?: throw NodeWizardException("Нечего подтверждать")
        // Prompt and pending access are cleared before reconnecting, so a new host key failure
        // during open can set a fresh prompt.
        hostKeyPrompt = null
        pending = null
        // The fingerprint is saved before reconnecting; it stays remembered even if the following
        // login fails.
        settings.update {
            it.copy(knownHostKeys = it.knownHostKeys + (NodeServers.hostKeyId(login.target.host, login.target.port) to prompt.fingerprint))
        }
        val verified = Access(login.target.copy(hostKey = prompt.fingerprint), login.source)
        lock.withLock { open(prompt.serverId, verified) }
        return prompt.serverId
    }

    fun dismissHostKey() {
        hostKeyPrompt = null
        pending = null
    }

    /**
     * Открывает сессию заново, если она чужая или простаивает, и выполняет [block]
     * на сервисе. С [retry] упавший вызов переоткрывает сессию и повторяется один раз.
     */
    suspend fun <T> call(serverId: String, retry: Boolean = false, block: suspend (NodeWizardService) -> T): T = lock.withLock {
        val login = access[serverId] ?: throw NodeWizardException("Нет доступа к серверу: войдите заново")
        // Reopens when the open session belongs to another server or the last reply is older than
        // IDLE_MS; e.g. with a reply at 10_000 and now at 75_000, the gap of 65_000 exceeds 60_000
        // and the session is reopened.
        if (openTo != serverId || container.platform.now() - lastReply > IDLE_MS) open(serverId, login)
        val result = try {
            block(service)
        } catch (e: NodeWizardException) {
            // Ошибку sudo, капчу и ключ хоста переоткрытие не лечит: отдаётся как есть.
            if (!retry || e.sudo || e.captcha || e.hostKey != null) throw e
            // The retry reopens the session once and calls block a second time; a failure there
            // propagates without another attempt.
            open(serverId, login)
            block(service)
        }
        // Updated only after a successful block, so a failing call leaves the idle clock at the
        // last good reply.
        lastReply = container.platform.now()
        result
    }

    /**
     * Заново открывает сессию с нужным сервером. Ошибку не глушит.
     */
    suspend fun refresh(serverId: String) {
        val login = access[serverId] ?: throw NodeWizardException("Нет доступа к серверу: войдите заново")
        lock.withLock { open(serverId, login) }
    }

    /**
     * The probe is kept here; forget removes it too.
     */
    fun closeAccess(serverId: String) {
        access.remove(serverId)
        sudo.remove(serverId)
        if (openTo == serverId) {
            service.close()
            openTo = null
        }
    }

    private suspend fun open(id: String, a: Access) {
        // Cleared before connecting so a failed connect never leaves openTo pointing at a session
        // that may no longer be valid.
        openTo = null
        val probe = try {
            service.connect(a.target, a.source)
        } catch (e: NodeWizardException) {
            e.hostKey?.let { fingerprint ->
                // Неизвестный или сменившийся ключ ждёт подтверждения.
                if (e.trust || e.mismatch) {
                    // The failed access is kept so trust can reconnect with the same target and
                    // source once the fingerprint is confirmed.
                    pending = a
                    hostKeyPrompt = HostKeyPrompt(id, fingerprint, mismatch = e.mismatch)
                }
            }
            throw e
        }
        openTo = id
        lastReply = container.platform.now()
        // Access is stored only after a successful connect, so hasAccess stays false for a server
        // whose login never succeeded.
        access[id] = a
        probes[id] = probe
        // The login password is reused as the sudo password only when the probe asks for one and
        // none has been entered yet.
        if (probe.sudo == "password" && sudo[id].isNullOrEmpty() && a.target.password.isNotEmpty()) {
            sudo[id] = a.target.password
        }
        settings.update {
            val known = NodeServers.remember(
                it.knownServers,
                KnownServer(a.target.host, a.target.port, a.target.user),
            )
            it.copy(knownServers = known)
        }
    }

    /** Каналы сервера по списку из последнего входа, упорядоченные по порту. */
    suspend fun channels(serverId: String): List<InstalledChannel> {
        val reported = probes[serverId]?.channels.orEmpty()
        // Fails early when sudo is required but no password is set, instead of letting every
        // per-channel call fail.
        if (reported.isNotEmpty() && needsSudo(serverId) && sudo(serverId).isEmpty()) {
            throw NodeWizardException("Введите пароль sudo", sudo = true)
        }
        return reported
            .map { call(serverId, retry = true) { s -> s.showChannel(it, sudo(serverId)) } }
            .sortedBy { it.port }
    }

    /** Убирает сохранённый сервер, закрыв его открытую сессию, если она ещё его. */
    fun forget(serverId: String) {
        // Closes the service only if its open session belongs to this server; other sessions stay
        // open.
        closeAccess(serverId)
        probes.remove(serverId)
        settings.update { s ->
            s.copy(knownServers = s.knownServers.filter { serverIdOf(it) != serverId })
        }
    }

    /** Закрывает вход целиком. */
    fun close() {
        access.clear()
        sudo.clear()
        service.close()
        openTo = null
    }

    companion object {
        /** После такого простоя вход переоткрывается, а не полагается на старый. */
        const val IDLE_MS = 60_000L
    }
}
