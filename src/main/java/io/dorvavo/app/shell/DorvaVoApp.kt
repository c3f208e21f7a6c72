/*
 * Builds the app's root composition. It reads settings from the container, chooses dark or light
 * and touch mode, and creates one toaster, navigator and server link that last as long as the
 * composition. Effects start the update service, route incoming link keys to the add key screen
 * and turn account notices into toasts. All of these are handed down through composition locals
 * before the shell, nav host, overlays and add menu are drawn, so descendants that read them must
 * sit inside that provider block. The add menu is driven by one saveable flag that openAdd sets
 * and every menu choice clears.
 */
package io.dorvavo.app.shell

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.dorvavo.app.account.AccountNotifier
import io.dorvavo.app.components.Toaster
import io.dorvavo.app.components.ToastHost
import io.dorvavo.app.components.LocalToaster
import io.dorvavo.app.nav.AppNavHost
import io.dorvavo.app.nav.AppNavigator
import io.dorvavo.app.nav.Dest
import io.dorvavo.app.nav.rememberAppNavigator
import io.dorvavo.app.platform.BrowserViews
import io.dorvavo.app.platform.NoBrowserViews
import io.dorvavo.app.platform.Scrollbars
import io.dorvavo.app.platform.Shortcuts
import io.dorvavo.app.platform.LocalBrowserViews
import io.dorvavo.app.platform.LocalScrollbars
import io.dorvavo.app.platform.LocalShortcuts
import io.dorvavo.app.platform.LocalTouchUi
import io.dorvavo.app.servers.ServerLink
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.ThemeMode
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.PlatformKind
import io.dorvavo.desktop.service.LocalAppContainer

/** Local navigator handle for descendants that trigger navigation. */
val LocalNavigator: ProvidableCompositionLocal<AppNavigator> =
    staticCompositionLocalOf { error("AppNavigator is not provided") }

/** Top-level composition root without an externally supplied server link. */
@Composable
fun DorvaVoApp(
    container: AppContainer,
    scrollbars: Scrollbars,
    shortcuts: Shortcuts,
    browsers: BrowserViews = NoBrowserViews,
) {
    // Passes a null link, so the full overload creates its own ServerLink from the container.
    DorvaVoApp(container, scrollbars, shortcuts, browsers, null)
}

/**
 * Top-level composition root. Wires container services, platform locals and the sidebar/"+" shell.
 */
@Composable
fun DorvaVoApp(
    container: AppContainer,
    scrollbars: Scrollbars,
    shortcuts: Shortcuts,
    browsers: BrowserViews,
    link: ServerLink?,
) {
    val settings by container.settings.settings.collectAsState()

    // Start the update service once; check for script updates whenever experimental mode is on.
    LaunchedEffect(Unit) { container.updates.start() }
    // The effect restarts when the flag changes, so turning experimental mode off cancels a check
    // still running; runCatching keeps a failing check from escaping the effect.
    LaunchedEffect(settings.experimental) { if (settings.experimental) runCatching { container.scriptUpdater.autoCheck() } }

    // Only System follows the OS setting; Light and Dark force the result either way.
    val dark = when (settings.theme) {
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
    val touch = container.platform.kind == PlatformKind.Android

    val toaster = remember { Toaster() }
    val navigator = rememberAppNavigator(container)
    // Keyed on container alone, so a different link passed on a later recomposition is not picked
    // up; a supplied link is still closed on dispose below.
    val serverLink = remember(container) { link ?: ServerLink(container) }
    // Closes the link when this root leaves composition or when serverLink is replaced.
    DisposableEffect(serverLink) { onDispose { serverLink.close() } }
    // rememberSaveable keeps an open menu open when the state is saved and restored.
    val showAddMenu = rememberSaveable { mutableStateOf(false) }
    // Remembered so Shell and LocalOpenAdd get the same lambda on every recomposition.
    val openAdd = remember { { showAddMenu.value = true } }
    // An incoming link carries a key: stash it for the add key screen and open that screen.
    LaunchedEffect(container) {
        container.incomingLink.collect { key ->
            if (key != null) {
                // Resetting to null before handling means the same key, sent again later, is seen
                // as a new value rather than dropped as equal.
                container.incomingLink.value = null
                container.pendingKey.value = key
                navigator.open(Dest.AddKey)
            }
        }
    }
    // Account notices (ending, ended, paused, paid) are shown once each, as toasts.
    LaunchedEffect(container) {
        // The offset is passed as a lambda, so the notifier reads the current value each time
        // rather than one fixed at start.
        val notifier = AccountNotifier(container.bot.state, container.bot::setNoticed, container.platform::now) {
            container.platform.utcOffsetSeconds
        }
        // Started in this effect's scope, so the notifier is cancelled with the effect when
        // container changes or the root is disposed.
        notifier.start(this)
        notifier.notices.collect { toaster.show("${it.title}. ${it.text}") }
    }

    AppTheme(dark = dark, touch = touch) {
        CompositionLocalProvider(
            LocalTouchUi provides touch,
            LocalAppContainer provides container,
            LocalScrollbars provides scrollbars,
            LocalShortcuts provides shortcuts,
            LocalBrowserViews provides browsers,
            LocalToaster provides toaster,
            LocalNavigator provides navigator,
            LocalServerLink provides serverLink,
            LocalOpenAdd provides openAdd,
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                Shell(navigator, openAdd) { wide ->
                    Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        UpdateLine()
                        // weight(1f) gives the nav host all the height left under UpdateLine.
                        AppNavHost(navigator, wide, Modifier.weight(1f), { s -> NothingChosen(s) }) { dest -> appEntry(dest, navigator) }
                    }
                }
                // Toasts are anchored at the bottom center, above the rest of the screen.
                ToastHost(toaster, Modifier.align(Alignment.BottomCenter).padding(start = 16.dp, end = 16.dp, bottom = 88.dp))
            }
            // Overlays drawn above whichever screen is active.
            CaptchaOverlay()
            // These come after the Box in the same provider block, so they draw above the screens
            // and the toasts.
            SignInOverlay()
            ScriptSettingsOverlay()
            // The add menu: each choice closes the menu and opens its screen.
            if (showAddMenu.value) {
                // Remembered only while the menu is showing; closing the menu drops the lambda.
                val onChoice = remember(showAddMenu, navigator, container) { { choice: AddChoice ->
                    showAddMenu.value = false
                    when (choice) {
                        AddChoice.Server -> navigator.open(Dest.AddServer)
                        AddChoice.Hosting -> navigator.open(Dest.NewHosting)
                        AddChoice.Manual -> navigator.open(Dest.ProfileEdit())
                        AddChoice.Key -> navigator.open(Dest.AddKey)
                        AddChoice.Scan -> navigator.open(Dest.Scan)
                        // The session is read at the moment of the choice, so signing in or out
                        // while the menu is open changes the target.
                        AddChoice.Account -> navigator.open(if (container.bot.state.value.session != null) Dest.Account else Dest.Auth)
                    }
                } }
                // The last lambda closes the menu without opening any screen.
                AddMenu(container.platform.cameraScanSupported, onChoice) { showAddMenu.value = false }
            }
        }
    }
}
