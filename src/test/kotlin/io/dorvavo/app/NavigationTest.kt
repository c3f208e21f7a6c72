package io.dorvavo.app

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.scene.Scene
import androidx.navigation3.scene.SceneStrategyScope
import io.dorvavo.app.nav.AppNavigator
import io.dorvavo.app.nav.Dest
import io.dorvavo.app.nav.ListDetail
import io.dorvavo.app.nav.ListDetailSceneStrategy
import io.dorvavo.app.nav.NavState
import io.dorvavo.app.nav.Section
import io.dorvavo.app.nav.aliveIn
import io.dorvavo.app.nav.destEntry
import io.dorvavo.app.nav.rememberAppNavigator
import io.dorvavo.app.platform.Shortcuts
import io.dorvavo.app.servers.serverIdOf
import io.dorvavo.app.shell.shellShortcuts
import io.dorvavo.desktop.DesktopPlatform
import io.dorvavo.desktop.model.KnownServer
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.service.AppContainer
import java.awt.event.InputEvent
import java.nio.file.Files
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import java.awt.event.KeyEvent as AwtKeyEvent

class NavigationTest {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterTest
    fun tearDown() = scope.cancel()

    @Test
    fun `each section keeps its own stack, reselecting pops to the root, back leads home`() {
        // A new navigator starts in Home, with each section holding only its root.
        val nav = AppNavigator()
        nav.open(Dest.Server("a:22:root"))
        nav.open(Dest.Node("a:22:root", "ch"))
        // Opening a destination switches to the section it belongs to.
        assertEquals(Section.Servers, nav.section)
        nav.select(Section.Home)
        nav.open(Dest.AddKey)
        nav.open(Dest.AddKey) // the top again: not pushed twice
        assertEquals(listOf(Dest.Home, Dest.AddKey), nav.stack(Section.Home))

        // Coming back to Servers shows it where it was left.
        nav.select(Section.Servers)
        assertEquals(Dest.Node("a:22:root", "ch"), nav.top())
        // back() returns true only when it actually moved.
        assertTrue(nav.back())
        assertEquals(Dest.Server("a:22:root"), nav.top())
        // Reselecting the section drops to its root; opening a root does the same.
        nav.select(Section.Servers)
        assertEquals(listOf(Dest.Servers), nav.stack(Section.Servers))
        nav.open(Dest.ThisDevice)
        // Opening the root clears what was above it, like reselecting the section.
        nav.open(Dest.Servers)
        assertEquals(listOf(Dest.Servers), nav.stack(Section.Servers))

        // Back at a section root goes to Home (keeping Home's stack), then down Home, then stops.
        assertTrue(nav.canGoBack)
        // Servers is at its root here, so back() switches to Home, where AddKey is still on top.
        assertTrue(nav.back())
        assertEquals(Section.Home, nav.section)
        assertEquals(Dest.AddKey, nav.top())
        assertTrue(nav.back())
        assertFalse(nav.canGoBack)
        assertFalse(nav.back())
        assertEquals(Dest.Home, nav.top())
    }

    @Test
    fun `replaceTop swaps the top of the destination's own section`() {
        val nav = AppNavigator()
        nav.open(Dest.NewHosting)
        // Hosting replaces NewHosting in Servers, because that is the section NewHosting was
        // opened in.
        nav.replaceTop(Dest.Hosting("p1"))
        assertEquals(listOf(Dest.Servers, Dest.Hosting("p1")), nav.stack(Section.Servers))
        // With only the root there, it is a plain open.
        nav.replaceTop(Dest.Account)
        assertEquals(listOf(Dest.Settings, Dest.Account), nav.stack(Section.Settings))
        assertEquals(Section.Settings, nav.section)
    }

    @Test
    fun `nav state survives encode and decode, and restore keeps only valid stacks`() {
        val nav = AppNavigator()
        nav.open(Dest.Profile("p1"))
        nav.open(Dest.SettingsPage("look"))
        nav.open(Dest.Node("h:22:u", "c1"))
        val state = nav.snapshot()
        val decoded = NavState.decode(state.encode())
        // The snapshot round-trips through encode and decode unchanged.
        assertEquals(state, decoded)
        assertEquals(Section.Servers, decoded!!.section)
        // decode returns null for null, blank or malformed text instead of throwing.
        assertNull(NavState.decode(null))
        assertNull(NavState.decode("  "))
        assertNull(NavState.decode("{not json"))

        // Restore puts every root back at the bottom, drops saved roots and foreign entries, and
        // cuts a stack at the first destination [keep] rejects.
        val saved = NavState(
            section = Section.Settings,
            stacks = mapOf(
                Section.Home to listOf(Dest.Home, Dest.Account, Dest.Profile("gone"), Dest.AddKey),
                Section.Settings to listOf(Dest.Logs, Dest.Scripts),
            ),
        )
        // Home: Account is foreign to Home and dropped. Profile("gone") is rejected, which also
        // cuts AddKey after it. Settings gets its root back under Logs and Scripts. Servers was
        // not saved, so it gets only its root.
        val restored = AppNavigator.restore(saved) { it != Dest.Profile("gone") }
        assertEquals(Section.Settings, restored.section)
        assertEquals(listOf(Dest.Home), restored.stack(Section.Home))
        assertEquals(listOf(Dest.Settings, Dest.Logs, Dest.Scripts), restored.stack(Section.Settings))
        assertEquals(listOf(Dest.Servers), restored.stack(Section.Servers))
        // With no saved state, the navigator starts in Home.
        assertEquals(Section.Home, AppNavigator.restore(null) { true }.section)
    }

    private fun container(): AppContainer {
        // Every call gets a fresh temp data folder, so containers share no profiles or settings.
        System.setProperty("dorvavo.data", Files.createTempDirectory("dorvavo-nav").toString())
        return AppContainer(DesktopPlatform, scope).also { c -> c.settings.update { it.copy(autoUpdate = false) } }
    }

    private fun profile(id: String) = Profile(id = id, transport = TransportType.entries.first(), value = "v")

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `screens of deleted profiles and forgotten servers leave every stack`() {
        val container = container()
        container.profiles.upsert(profile("kept"))
        container.profiles.upsert(profile("doomed"))
        // Host and user are stored as typed; the screen's id is the trimmed serverIdOf form.
        val typed = KnownServer(" vps.example ", 22, "root ")
        container.settings.update { it.copy(knownServers = listOf(typed, KnownServer("old.example", 22, "root"))) }
        val server = Dest.Server(serverIdOf(typed))
        // This server is removed from the known servers below, which takes its Node screen with
        // it.
        val oldServer = Dest.Server(serverIdOf("old.example", 22, "root"))

        // Restoring a saved state drops what no longer exists.
        val alive = aliveIn(container)
        assertTrue(alive(server))
        assertTrue(alive(Dest.Profile("kept")))
        assertFalse(alive(Dest.Profile("missing")))
        // A node under a server that is not in the known servers is not alive.
        assertFalse(alive(Dest.Node("nowhere:22:x", "c")))

        runComposeUiTest {
            lateinit var nav: AppNavigator
            setContent { nav = rememberAppNavigator(container) }
            runOnIdle {
                nav.open(Dest.Profile("kept"))
                nav.open(Dest.Profile("doomed"))
                nav.open(Dest.Give("doomed"))
                nav.open(server)
                nav.open(Dest.Node(oldServer.id, "c"))
            }
            waitForIdle()
            // Deleting "doomed" must drop both Profile("doomed") and Give("doomed"). Forgetting
            // old.example must drop its Node.
            container.profiles.delete("doomed")
            container.settings.update { s -> s.copy(knownServers = s.knownServers.take(1)) }
            // Pruning happens after the settings flow emits, so the test waits for it instead of
            // asserting at once.
            waitUntil(timeoutMillis = 5_000) { nav.stack(Section.Servers).none { it is Dest.Node } }
            waitForIdle()
            assertEquals(listOf(Dest.Home, Dest.Profile("kept")), nav.stack(Section.Home))
            // Give("doomed") sat in Share, and only the root is left.
            assertEquals(listOf(Dest.Share), nav.stack(Section.Share))
            assertEquals(listOf(Dest.Servers, server), nav.stack(Section.Servers))
            // The desktop writes the state back to settings after a short pause.
            waitUntil(timeoutMillis = 5_000) {
                NavState.decode(container.settings.settings.value.navState)?.stacks?.get(Section.Servers) ==
                    listOf(Dest.Servers, server)
            }
        }
    }

    private fun paneEntry(dest: Dest, metadata: Map<String, Any> = emptyMap()): NavEntry<Dest> = destEntry(dest, metadata) {}

    /**
     * Runs the strategy's scene calculation the way the navigation display would.
     */
    private fun ListDetailSceneStrategy.scene(entries: List<NavEntry<Dest>>): Scene<Dest>? =
        SceneStrategyScope<Dest>().calculateScene(entries)

    @Test
    fun `list-detail shows list and detail side by side only when wide`() {
        val home = paneEntry(Dest.Home)
        val list = paneEntry(Dest.Servers, ListDetail.list(Section.Servers))
        val detail = paneEntry(Dest.Server("s"), ListDetail.detail(Section.Servers))
        val wide = ListDetailSceneStrategy(wide = true) { }
        val narrow = ListDetailSceneStrategy(wide = false) { }

        // The list alone: one entry; the "nothing chosen" slot fills the detail pane.
        val alone = assertNotNull(wide.scene(listOf(home, list)))
        assertEquals(listOf(list), alone.entries)
        assertEquals(listOf(home), alone.previousEntries)
        assertEquals("list-detail/Servers", alone.key)

        val pair = assertNotNull(wide.scene(listOf(home, list, detail)))
        assertEquals(listOf(list, detail), pair.entries)
        assertEquals(listOf(home, list), pair.previousEntries)
        // Same key either way, so opening a detail does not replace the scene.
        assertEquals(alone.key, pair.key)

        // Narrow windows, non-pane tops and a detail without its list go to the single pane.
        assertNull(narrow.scene(listOf(home, list, detail)))
        assertNull(wide.scene(listOf(home, list, paneEntry(Dest.AddServer))))
        // A detail with no list under it does not form a pair.
        assertNull(wide.scene(listOf(home, detail)))
        val otherList = paneEntry(Dest.Settings, ListDetail.list(Section.Settings))
        // A list and a detail from different sections do not pair either.
        assertNull(wide.scene(listOf(otherList, detail)))
    }

    /** A key event as the desktop window hands it on, with its AWT event as the native one. */
    @OptIn(InternalComposeUiApi::class)
    private fun key(key: Key, ctrl: Boolean = true, down: Boolean = true): KeyEvent {
        // The shortcut events carry a real AWT key event with the Ctrl mask matching
        // isCtrlPressed.
        val awt = AwtKeyEvent(
            JPanel(),
            if (down) AwtKeyEvent.KEY_PRESSED else AwtKeyEvent.KEY_RELEASED,
            0L,
            if (ctrl) InputEvent.CTRL_DOWN_MASK else 0,
            key.nativeKeyCode,
            AwtKeyEvent.CHAR_UNDEFINED,
        )
        return KeyEvent(key, if (down) KeyEventType.KeyDown else KeyEventType.KeyUp, isCtrlPressed = ctrl, nativeEvent = awt)
    }

    @Test
    fun `shell shortcuts pick sections, open adding and toggle the connection on key-down only`() {
        val nav = AppNavigator()
        var adds = 0
        var toggles = 0
        val shortcuts = Shortcuts()
        // register returns a function that removes these shortcuts again.
        val unregister = shortcuts.register(shellShortcuts(nav, { adds++ }) { toggles++ })

        nav.open(Dest.Server("s"))
        // Servers is left with Server("s") on top. Ctrl+2 must show it there and not pop to the
        // root.
        nav.select(Section.Home)
        assertTrue(shortcuts.handle(key(Key.Two)))
        // The key-up of the same press is not handled, so Servers is not reselected (popped).
        assertFalse(shortcuts.handle(key(Key.Two, down = false)))
        assertEquals(Section.Servers, nav.section)
        assertEquals(Dest.Server("s"), nav.top())
        assertTrue(shortcuts.handle(key(Key.Four)))
        assertEquals(Section.Settings, nav.section)
        assertTrue(shortcuts.handle(key(Key.Three)))
        assertEquals(Section.Share, nav.section)
        assertTrue(shortcuts.handle(key(Key.One)))
        assertEquals(Section.Home, nav.section)

        assertTrue(shortcuts.handle(key(Key.N)))
        // Ctrl+Enter toggles the connection once. The key-up that follows must not toggle it back.
        assertTrue(shortcuts.handle(key(Key.Enter)))
        assertFalse(shortcuts.handle(key(Key.Enter, down = false)))
        assertEquals(1, adds)
        assertEquals(1, toggles)

        // Without Ctrl, or for other keys, the event passes on.
        assertFalse(shortcuts.handle(key(Key.Two, ctrl = false)))
        assertFalse(shortcuts.handle(key(Key.Spacebar)))
        // Ctrl+5 maps to no section and is not handled.
        assertFalse(shortcuts.handle(key(Key.Five)))
        assertEquals(Section.Home, nav.section)

        unregister()
        // After unregister nothing is handled, and the add callback is not called again.
        assertFalse(shortcuts.handle(key(Key.N)))
        assertEquals(1, adds)
    }
}
