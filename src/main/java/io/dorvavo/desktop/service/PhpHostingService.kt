package io.dorvavo.desktop.service

import io.dorvavo.desktop.model.CupsRoom
import io.dorvavo.desktop.model.DeployProgress
import io.dorvavo.desktop.model.Deployed
import io.dorvavo.desktop.model.FtpTarget
import io.dorvavo.desktop.model.LogLevel
import io.dorvavo.desktop.model.LogLine
import io.dorvavo.desktop.model.PhpNodeState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Nodes on PHP web hosts: uploads and removes them over FTP and calls them over HTTP(S) at their
 * site with their token, [carrier] (a TransportType.cliName) and [room]. Failures are
 * [io.dorvavo.desktop.model.PhpHostingException]s.
 */
class PhpHostingService {
    private val _logs = MutableStateFlow<List<LogLine>>(emptyList())
    /** What the hosting calls did, for the journal. */
    val logs: StateFlow<List<LogLine>> = _logs.asStateFlow()

    fun clearLogs() {
        _logs.value = emptyList()
    }

    /** Adds a line to [logs]. */
    fun note(text: String, level: LogLevel): Unit = throw NotImplementedError("Hosting nodes on a PHP web host over FTP: set up, start, stop, refresh, open the panel, remove")

    /** Logs in over FTP and checks the site folder; a wrong folder throws with candidate folders. */
    suspend fun probe(target: FtpTarget): Unit = throw NotImplementedError("Hosting nodes on a PHP web host over FTP: set up, start, stop, refresh, open the panel, remove")

    /** Uploads the node with [token], or a new one when it is empty. */
    suspend fun deploy(target: FtpTarget, token: String, onProgress: (DeployProgress) -> Unit): Deployed =
        throw NotImplementedError("Hosting nodes on a PHP web host over FTP: set up, start, stop, refresh, open the panel, remove")

    /** Deletes the uploaded node from the host. */
    suspend fun remove(target: FtpTarget): Unit = throw NotImplementedError("Hosting nodes on a PHP web host over FTP: set up, start, stop, refresh, open the panel, remove")

    /** A fresh cups.online room. */
    suspend fun newRoom(): CupsRoom = throw NotImplementedError("Hosting nodes on a PHP web host over FTP: set up, start, stop, refresh, open the panel, remove")

    /** Checks that the node answers at [site] and takes [token]. */
    suspend fun check(site: String, token: String, carrier: String): Unit = throw NotImplementedError("Hosting nodes on a PHP web host over FTP: set up, start, stop, refresh, open the panel, remove")

    suspend fun start(site: String, token: String, carrier: String, room: String, rehydrate: Boolean): PhpNodeState =
        throw NotImplementedError("Hosting nodes on a PHP web host over FTP: set up, start, stop, refresh, open the panel, remove")

    suspend fun stop(site: String, token: String, carrier: String, room: String): Unit = throw NotImplementedError("Hosting nodes on a PHP web host over FTP: set up, start, stop, refresh, open the panel, remove")

    suspend fun node(site: String, token: String, carrier: String, room: String): PhpNodeState =
        throw NotImplementedError("Hosting nodes on a PHP web host over FTP: set up, start, stop, refresh, open the panel, remove")

    /** The address of the node's own panel page. */
    suspend fun page(site: String, token: String, carrier: String, room: String): String =
        throw NotImplementedError("Hosting nodes on a PHP web host over FTP: set up, start, stop, refresh, open the panel, remove")
}
