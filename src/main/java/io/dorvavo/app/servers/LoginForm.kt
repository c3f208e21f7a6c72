package io.dorvavo.app.servers

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.dorvavo.desktop.model.KnownServer
import io.dorvavo.desktop.model.NodeCoreSource
import io.dorvavo.desktop.model.NodeWizardException
import io.dorvavo.desktop.model.SshTarget
import io.dorvavo.desktop.service.PlatformServices

/**
 * Форма входа на сервер по SSH: адрес, порт, пользователь, пароль или закрытый ключ.
 * Входит через единый [link].
 */
@Stable
class LoginForm(private val link: ServerLink) {
    var host by mutableStateOf("")
    /**
     * Defaults for a new server: port 22 and user root.
     */
    var port by mutableStateOf("22")
    var user by mutableStateOf("root")
    var password by mutableStateOf("")

    /** Текст закрытого ключа, его пароль и имя файла, из которого он взят. */
    var key by mutableStateOf("")
    var passphrase by mutableStateOf("")
    var keyFile by mutableStateOf("")
        private set

    /** Откуда сервер берёт ядро ноды. */
    var source by mutableStateOf(NodeCoreSource.Official)

    /** Адрес, порт и пользователь заданы сохранённым сервером и не меняются. */
    var locked by mutableStateOf(false)
        private set

    /** Подставляет сохранённый сервер; его адрес, порт и пользователь дальше не правятся. */
    fun prefill(server: KnownServer) {
        host = server.host
        port = server.port.toString()
        user = server.user
        // Nothing in this class sets locked back to false, so the saved server's address stays
        // fixed for this form.
        locked = true
    }

    /** Первая ошибка в форме; null, когда можно входить. */
    val problem: String?
        get() = when {
            host.isBlank() -> "Укажите адрес сервера"
            // A non-numeric port gives null, which is not in 1..65535, so it fails this check too.
            port.trim().toIntOrNull() !in 1..65535 -> "Порт — число от 1 до 65535"
            user.isBlank() -> "Укажите пользователя"
            // A password of spaces still counts, as it is checked with isEmpty; a key must have
            // non-blank text.
            password.isEmpty() && key.isBlank() -> "Укажите пароль или закрытый ключ"
            else -> null
        }

    /**
     * Входит на сервер и возвращает его id; null, когда вход остановился на ключе хоста,
     * который ждёт подтверждения в [ServerLink.hostKeyPrompt].
     */
    suspend fun connect(): String? {
        // Form errors become the same exception type the login throws, so callers have one error
        // path.
        problem?.let { throw NodeWizardException(it) }
        // The port cannot fail toInt here, because [problem] has already checked it.
        val target = SshTarget(
            host = host,
            port = port.trim().toInt(),
            user = user,
            password = password,
            key = key,
            passphrase = passphrase,
        )
        return promptOrThrow { link.connect(target, source) }
    }

    /** Доверяет показанному ключу хоста и входит заново; null — снова нужен ответ о ключе. */
    suspend fun trust(): String? = promptOrThrow { link.trust() }

    /** Читает закрытый ключ из файла, который выберет человек. */
    suspend fun readKeyFile(platform: PlatformServices) {
        // A cancelled file pick returns and leaves the key as it was.
        val path = platform.pickFile("Закрытый ключ SSH", emptyList()) ?: return
        key = platform.readTextFile(path) ?: throw NodeWizardException("Не получилось прочитать файл ключа")
        // Cuts at the last '/' and then at the last '\', so both path styles give the bare name:
        // "C:\keys\id" gives "id".
        keyFile = path.substringAfterLast('/').substringAfterLast('\\')
    }

    /**
     * Any other failure, and a host-key exception with neither trust nor mismatch set, is
     * rethrown.
     */
    private suspend fun promptOrThrow(login: suspend () -> String): String? = try {
        login()
    } catch (e: NodeWizardException) {
        // An unknown or changed host key is not an error here: the prompt stays in the link.
        if (e.hostKey != null && (e.trust || e.mismatch)) null else throw e
    }
}
