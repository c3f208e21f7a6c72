package io.dorvavo.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import io.dorvavo.app.platform.Shortcuts
import io.dorvavo.app.shell.DorvaVoApp
import io.dorvavo.desktop.data.AppData
import io.dorvavo.desktop.data.RedirectSignIn
import io.dorvavo.desktop.model.ConnectionState
import io.dorvavo.desktop.service.AppContainer
import java.awt.SystemTray
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The desktop start: builds the container, hands a `dorvavo://` link from [args] to the sign-in or the
 * AddKey screen (or to the instance already running on the same data folder), and shows [DorvaVoApp]
 * in a window until the user quits.
 */
fun main(args: Array<String>) {
    // Only the first argument with the scheme counts.
    val link = args.firstOrNull { it.startsWith("dorvavo://") }
    // A link opened while the program already runs (the sign-in redirect, a key) goes to that one.
    val handOff = File(AppData.dir, "instance.port")
    // If an instance on the same data folder accepts the link, this one exits before building
    // anything. A missing or stale port file, or a refused connection, falls through to a normal
    // start.
    if (link != null && runCatching {
            Socket(InetAddress.getLoopbackAddress(), handOff.readText().trim().toInt()).use { it.getOutputStream().write("$link\n".toByteArray()) }
        }.isSuccess
    ) exitProcess(0)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val container = AppContainer(DesktopPlatform, scope)
    container.start()
    // A redirect sign-in that accepts the link consumes it. Any other link becomes the incoming
    // link for the UI.
    val take = { url: String ->
        val signIn = container.signIn
        if (signIn !is RedirectSignIn || !signIn.deliver(url)) container.incomingLink.value = url
    }
    link?.let(take)
    // Port 0 picks any free port, with a backlog of 8, on loopback only. The port is written to
    // instance.port so later launches can find it.
    val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
    handOff.writeText("${server.localPort}")
    thread(isDaemon = true) {
        // Each connection gives one line. Failed reads and lines without the scheme are skipped,
        // and the loop ends only when the process does.
        while (true) runCatching { server.accept().use { it.getInputStream().bufferedReader().readLine() } }
            .getOrNull()?.takeIf { it.startsWith("dorvavo://") }?.let(take)
    }
    // One instance for the window's keys and the UI's registrations.
    val shortcuts = Shortcuts()
    // With exitProcessOnExit false, the cleanup below runs after the window is gone.
    application(exitProcessOnExit = false) {
        val settings by container.settings.settings.collectAsState()
        var visible by remember { mutableStateOf(true) }
        // Without a system tray a hidden window could not come back, so it then closes as usual.
        val toTray = settings.closeToTray && SystemTray.isSupported()
        if (toTray) {
            Tray(
                icon = rememberVectorPainter(Icons.Filled.Shield),
                tooltip = "DorvaVo",
                onAction = { visible = true },
                menu = {
                    Item("Открыть", onClick = { visible = true })
                    Item("Выход", onClick = ::exitApplication)
                },
            )
        }
        Window(
            onCloseRequest = { if (toTray) visible = false else exitApplication() },
            state = rememberWindowState(width = 1200.dp, height = 800.dp),
            visible = visible,
            title = "DorvaVo",
            onPreviewKeyEvent = shortcuts::handle,
        ) {
            DorvaVoApp(container, DesktopScrollbars, shortcuts, HttpPageViews)
        }
    }
    // The connection is dropped only if it is not Idle, then the scope is cancelled, and the
    // process then exits explicitly.
    if (container.connection.state.value != ConnectionState.Idle) container.connection.disconnect()
    scope.cancel()
    exitProcess(0)
}
