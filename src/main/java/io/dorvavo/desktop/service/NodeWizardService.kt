package io.dorvavo.desktop.service

import io.dorvavo.desktop.model.Carrier
import io.dorvavo.desktop.model.InstalledChannel
import io.dorvavo.desktop.model.LogLine
import io.dorvavo.desktop.model.NodeCoreSource
import io.dorvavo.desktop.model.ServerProbe
import io.dorvavo.desktop.model.SshTarget
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One SSH session to one of the user's servers at a time: logs in, checks the host key, probes
 * the server and works on its node channels. Failures are [io.dorvavo.desktop.model.NodeWizardException]s.
 */
class NodeWizardService {
    private val _logs = MutableStateFlow<List<LogLine>>(emptyList())
    /** What the wizard did, for the journal. */
    val logs: StateFlow<List<LogLine>> = _logs.asStateFlow()

    fun clearLogs() {
        _logs.value = emptyList()
    }

    /**
     * Opens the session, replacing any open one, and probes the server. An unknown host key
     * ([SshTarget.hostKey] empty) or a different one throws with the fingerprint and trust or mismatch.
     */
    suspend fun connect(target: SshTarget, source: NodeCoreSource): ServerProbe =
        throw NotImplementedError("Own servers over SSH: add a server, trust its key, install, verify, edit and remove nodes")

    /** Closes the open session, if any; none can be open before [connect] works. */
    fun close() {
    }

    /** Reads one installed channel, running sudo with [sudo] ("" for none); a refused password throws with sudo. */
    suspend fun showChannel(channel: String, sudo: String): InstalledChannel =
        throw NotImplementedError("Own servers over SSH: add a server, trust its key, install, verify, edit and remove nodes")

    /** Makes cups.online rooms for a node; returns the carrier value. */
    suspend fun createCupsRooms(): String = throw NotImplementedError("Own servers over SSH: add a server, trust its key, install, verify, edit and remove nodes")

    /** Makes Avito rooms for a node; returns the carrier value. */
    suspend fun createAvitoRooms(): String = throw NotImplementedError("Own servers over SSH: add a server, trust its key, install, verify, edit and remove nodes")

    /** Makes a board for a node's board script; returns its value. */
    suspend fun createBoard(): String = throw NotImplementedError("Own servers over SSH: add a server, trust its key, install, verify, edit and remove nodes")

    /**
     * Installs a new channel as [setup] says (port 0: any free one) and starts its service; returns
     * the channel as installed.
     */
    suspend fun installChannel(setup: InstalledChannel, sudo: String): InstalledChannel =
        throw NotImplementedError("Own servers over SSH: add a server, trust its key, install, verify, edit and remove nodes")

    /** Rewrites the channel [setup] names and restarts its service; returns it as read back. */
    suspend fun applyChannel(setup: InstalledChannel, sudo: String): InstalledChannel =
        throw NotImplementedError("Own servers over SSH: add a server, trust its key, install, verify, edit and remove nodes")

    /** Stops the channel's service and deletes it from the server. */
    suspend fun removeChannel(channel: String, sudo: String): Unit =
        throw NotImplementedError("Own servers over SSH: add a server, trust its key, install, verify, edit and remove nodes")

    /** Checks from the server that the node can use the document [carrier]; throws when it cannot. */
    suspend fun checkDocument(carrier: Carrier): Unit =
        throw NotImplementedError("Own servers over SSH: add a server, trust its key, install, verify, edit and remove nodes")
}
