/*
 * Builds the app's outer frame around a content slot: a bottom bar under the content on narrow
 * windows, or a side rail with a divider beside it on wider ones. The choice uses the width left
 * inside the safe-drawing insets. The content is told whether it has room for a wide layout. Bar
 * and rail items call the navigator to switch sections, and the Home item shows a dot derived from
 * the connection state. Keyboard shortcuts stay registered while the shell is composed on a
 * non-touch UI. The connection helpers read profiles and settings from the app container, write
 * the chosen mode and profile back to settings, and then start or stop the connection.
 */
package io.dorvavo.app.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.dorvavo.app.components.Status
import io.dorvavo.app.components.StatusDot
import io.dorvavo.app.nav.AppNavigator
import io.dorvavo.app.nav.Section
import io.dorvavo.app.platform.LocalShortcuts
import io.dorvavo.app.platform.LocalTouchUi
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.app.theme.MinTouch
import io.dorvavo.desktop.model.ConnectionMode
import io.dorvavo.desktop.model.ConnectionState
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.isActive
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.LocalAppContainer

/**
 * The content area must be at least this wide, after subtracting the rail, before it gets wide =
 * true. For example, a 1100dp window uses the 208dp rail and leaves 892dp, so the flag is false. A
 * 1200dp window leaves 992dp, so it is true.
 */
private val WideContent = 900.dp

/**
 * The compact rail is used only for the Compact width class and shows icons alone. The full rail
 * is used for Medium and Expanded and shows labels.
 */
private val RailCompact = 72.dp
private val RailFull = 208.dp

/**
 * Each bound is exclusive for the smaller class. Exactly 600dp is Compact, 1000dp is Medium and
 * 1440dp is Expanded, while 599.9dp is still Phone.
 */
fun widthClassOf(width: Dp): WidthClass = when {
    width < 600.dp -> WidthClass.Phone
    width < 1000.dp -> WidthClass.Compact
    width < 1440.dp -> WidthClass.Medium
    else -> WidthClass.Expanded
}

private val Section.icon: ImageVector
    get() = when (this) {
        Section.Home -> Icons.Rounded.Home
        Section.Servers -> Icons.Rounded.Dns
        Section.Share -> Icons.Rounded.Share
        Section.Settings -> Icons.Rounded.Settings
    }

/**
 * N is the 1-based position in Section.entries. The keys in shellShortcuts are mapped by hand, so
 * reordering the enum changes this tooltip text but not which key opens which section.
 */
private val Section.shortcut: String
    get() = "Ctrl+${Section.entries.indexOf(this) + 1}"

@Composable
fun Shell(navigator: AppNavigator, onAdd: () -> Unit, content: @Composable (wide: Boolean) -> Unit) {
    val touch = LocalTouchUi.current
    // On a touch UI the shortcuts are not registered at all.
    ShellShortcuts(navigator, onAdd, enabled = !touch)
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // maxWidth here is measured after the safe-drawing inset padding, so system bars and
        // cutouts do not count toward the width class.
        val widthClass = widthClassOf(maxWidth)
        if (widthClass == WidthClass.Phone) {
            Column(modifier = Modifier.fillMaxSize()) {
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // The phone layout always passes false, whatever the width.
                    content(false)
                }
                // A non-zero bottom IME inset means the software keyboard is showing. The bar is
                // then dropped so the content keeps the space above the keyboard.
                val keyboardOpen = WindowInsets.ime.getBottom(LocalDensity.current) != 0
                if (!keyboardOpen) {
                    BottomBar(navigator = navigator, onAdd = onAdd)
                }
            }
        } else {
            val railWidth = if (widthClass == WidthClass.Compact) RailCompact else RailFull
            Row(modifier = Modifier.fillMaxSize()) {
                SideRail(
                    navigator = navigator,
                    onAdd = onAdd,
                    expanded = widthClass != WidthClass.Compact,
                    modifier = Modifier.width(railWidth).fillMaxHeight(),
                )
                // A 1dp vertical divider between the rail and the content. Its width is not
                // subtracted in the wide check below.
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .fillMaxHeight()
                        .background(AppTheme.colors.border),
                )
                Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    // The label reaches the outer BoxWithConstraints, because the Row and Box
                    // scopes have no maxWidth of their own.
                    content(this@BoxWithConstraints.maxWidth - railWidth >= WideContent)
                }
            }
        }
    }
}

@Composable
private fun ShellShortcuts(navigator: AppNavigator, onAdd: () -> Unit, enabled: Boolean) {
    val shortcuts = LocalShortcuts.current
    val container = LocalAppContainer.current
    // The effect is keyed on navigator and enabled. A change to either disposes the old
    // registration and registers again, and leaving composition unregisters.
    DisposableEffect(navigator, enabled) {
        // A no-op disposer still has to be returned, so the effect stays valid while disabled.
        if (!enabled) return@DisposableEffect onDispose {}
        // register hands back a function that removes this handler; it is kept for onDispose. The
        // toggle lambda reads the connection state when the key is pressed, not when it is
        // registered.
        val unregister = shortcuts.register(shellShortcuts(navigator, onAdd) { toggleConnection(container) })
        onDispose { unregister() }
    }
}

/**
 * The shell's keys: Ctrl+1…4 pick a section, Ctrl+N opens adding, Ctrl+Enter starts or stops the
 * connection. Only key-downs count, so a press does not run twice (down and up).
 */
internal fun shellShortcuts(navigator: AppNavigator, onAdd: () -> Unit, toggle: () -> Unit): (KeyEvent) -> Boolean =
    handler@{ event ->
        if (event.type != KeyEventType.KeyDown || !event.isCtrlPressed) return@handler false
        // Only these six keys consume the event. Any other Ctrl chord returns false, so other
        // handlers can still receive it.
        when (event.key) {
            Key.One -> navigator.select(Section.Home)
            Key.Two -> navigator.select(Section.Servers)
            Key.Three -> navigator.select(Section.Share)
            Key.Four -> navigator.select(Section.Settings)
            Key.N -> onAdd()
            // Ctrl+Enter starts or stops the connection even when the Home section is not
            // shown.
            Key.Enter -> toggle()
            else -> return@handler false
        }
        true
    }

/**
 * This reads the state's current value at call time, so it acts on whatever the connection is
 * doing at that moment.
 */
fun toggleConnection(container: AppContainer) {
    if (container.connection.state.value.isActive) stopConnection(container) else connectChosen(container)
}

/**
 * The profile is chosen in order: the one matching the saved selection, otherwise the first
 * profile, otherwise nothing. A stale selectedId, such as one for a deleted profile, falls back to
 * the first profile, and connectAsClient then stores that profile's id.
 */
fun connectChosen(container: AppContainer) {
    val profiles = container.profiles.profiles.value
    val selectedId = container.settings.settings.value.selectedProfileId
    val chosen = profiles.firstOrNull { it.id == selectedId }
        ?: profiles.firstOrNull()
        ?: return
    connectAsClient(container, chosen)
}

fun connectAsClient(container: AppContainer, profile: Profile) {
    // Settings are written before connect, so the saved mode and selection already match the
    // connection being started.
    container.settings.update { it.copy(mode = ConnectionMode.Client, selectedProfileId = profile.id) }
    container.connection.connect(profile, ConnectionMode.Client)
}

/**
 * The connection is disconnected first. Then only an Exit mode is reset to Client; any other mode
 * is returned unchanged.
 */
fun stopConnection(container: AppContainer) {
    container.connection.disconnect()
    container.settings.update { settings ->
        if (settings.mode == ConnectionMode.Exit) {
            settings.copy(mode = ConnectionMode.Client)
        } else {
            settings
        }
    }
}

/**
 * Maps the connection state to a dot. Idle gives no dot, Connected gives On and Failed gives
 * Error. Every other state counts as Busy. collectAsState makes callers recompose when the state
 * changes.
 */
@Composable
private fun connectionStatus(): Status? {
    val container = LocalAppContainer.current
    val phase = container.connection.state.collectAsState().value
    return when {
        phase is ConnectionState.Idle -> null
        phase is ConnectionState.Connected -> Status.On
        phase is ConnectionState.Failed -> Status.Error
        else -> Status.Busy
    }
}

@Composable
private fun BottomBar(navigator: AppNavigator, onAdd: () -> Unit) {
    val colors = AppTheme.colors
    val homeStatus = connectionStatus()
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().background(colors.surface)) {
        // Labels appear only if each of the five slots (four sections plus Add) gets at least
        // 76dp, scaled by font scale. At 360dp each slot is 72dp, so labels are hidden. At font
        // scale 1.3 the bar needs 494dp.
        val showLabels = maxWidth / 5 >= 76.dp * LocalDensity.current.fontScale
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = AppTheme.spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Sections are split into pairs, with Add centred between them. Destructuring needs at
            // least two chunks, so at least three sections. With the four sections mapped in
            // shellShortcuts, this gives two on each side.
            val (left, right) = Section.entries.chunked(2)
            left.forEach { section ->
                BarItem(section, navigator, if (section == Section.Home) homeStatus else null, showLabels, Modifier.weight(1f))
            }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                AddButton(onAdd)
            }
            right.forEach { section ->
                BarItem(section, navigator, null, showLabels, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun BarItem(
    section: Section,
    navigator: AppNavigator,
    status: Status?,
    showLabel: Boolean,
    modifier: Modifier,
) {
    val colors = AppTheme.colors
    // Selection is read from navigator.section during composition, so it updates as the
    // navigator's section changes.
    val selected = navigator.section == section
    val tint = if (selected) colors.accent else colors.textSecondary
    Column(
        modifier = modifier
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(AppTheme.shapes.medium))
            .clickable(role = Role.Tab) { navigator.select(section) }
            .semantics {
                // The icon has a null description, so the tab's spoken label and selected state
                // come from this node.
                this.selected = selected
                contentDescription = section.title
            }
            .padding(horizontal = 2.dp, vertical = AppTheme.spacing.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box {
            Icon(section.icon, contentDescription = null, tint = tint)
            if (status != null) {
                // The dot sits on the icon's top-end corner, nudged slightly outward so it
                // overlaps the edge.
                StatusDot(status, modifier = Modifier.align(Alignment.TopEnd).offset(x = 3.dp, y = (-1).dp))
            }
        }
        // The selected item always keeps its label, even when the bar is too narrow for labels.
        if (showLabel || selected) {
            Spacer(Modifier.height(2.dp))
            // Shrinks the label step by step so it fits narrow items on one line.
            BasicText(
                text = section.title,
                style = AppTheme.type.caption.copy(color = tint),
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(minFontSize = 8.sp, maxFontSize = AppTheme.type.caption.fontSize, stepSize = 0.5.sp),
            )
        }
    }
}

@Composable
private fun AddButton(onAdd: () -> Unit, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    // A circle of MinTouch size, so the bar's Add target meets the minimum touch size.
    Box(
        modifier = modifier
            .size(MinTouch)
            .clip(CircleShape)
            .background(colors.accent)
            .clickable(role = Role.Button, onClick = onAdd)
            .semantics { contentDescription = "Добавить" },
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Rounded.Add, contentDescription = null, tint = colors.onAccent)
    }
}

@Composable
private fun SideRail(navigator: AppNavigator, onAdd: () -> Unit, expanded: Boolean, modifier: Modifier) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    val status = connectionStatus()
    Column(
        modifier = modifier.background(colors.surface).padding(horizontal = spacing.s, vertical = spacing.l),
        verticalArrangement = Arrangement.spacedBy(spacing.xs),
        horizontalAlignment = if (expanded) Alignment.Start else Alignment.CenterHorizontally,
    ) {
        // The tooltip is shown only for the collapsed rail, where the Add button has no visible
        // text.
        Hint("Добавить · Ctrl+N", !expanded) {
            if (expanded) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = MinTouch)
                        .clip(RoundedCornerShape(AppTheme.shapes.medium))
                        .background(colors.accent)
                        .clickable(role = Role.Button, onClick = onAdd)
                        .semantics { contentDescription = "Добавить" }
                        .padding(horizontal = spacing.m),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.Add, contentDescription = null, tint = colors.onAccent)
                    Spacer(Modifier.width(spacing.m))
                    Text(text = "Добавить", color = colors.onAccent, maxLines = 1, style = AppTheme.type.title)
                }
            } else {
                AddButton(onAdd)
            }
        }
        Spacer(Modifier.height(spacing.m))
        Section.entries.forEach { section ->
            val selected = navigator.section == section
            val tint = if (selected) colors.accent else colors.textSecondary
            // The tooltip shows the section title followed by its shortcut, for example "… ·
            // Ctrl+1" for the first entry.
            val hint = "${section.title} · ${section.shortcut}"
            Hint(hint, show = true) {
                Row(
                    modifier = Modifier
                        .then(if (expanded) Modifier.fillMaxWidth() else Modifier.size(MinTouch))
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(AppTheme.shapes.medium))
                        .background(if (selected) colors.surfaceHigh else colors.surface)
                        .clickable(role = Role.Tab) { navigator.select(section) }
                        .semantics {
                            this.selected = selected
                            // The collapsed rail needs this description because it has no text. In
                            // the expanded rail, the visible Text inside the clickable row serves
                            // as the label.
                            if (!expanded) contentDescription = section.title
                        }
                        .padding(horizontal = if (expanded) spacing.m else 0.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = if (expanded) Arrangement.Start else Arrangement.Center,
                ) {
                    Box {
                        Icon(section.icon, contentDescription = null, tint = tint)
                        // As in the bottom bar, only Home carries the connection dot.
                        if (section == Section.Home && status != null) {
                            StatusDot(status, modifier = Modifier.align(Alignment.TopEnd).offset(x = 3.dp, y = (-1).dp))
                        }
                    }
                    if (expanded) {
                        Spacer(Modifier.width(spacing.m))
                        Text(
                            text = section.title,
                            color = if (selected) colors.text else colors.textSecondary,
                            maxLines = 1,
                            style = AppTheme.type.body,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun Hint(text: String, show: Boolean, content: @Composable () -> Unit) {
    // Touch has no hover, so the content is shown without a tooltip.
    if (!show || LocalTouchUi.current) {
        content()
        return
    }
    // The tooltip opens to the right of its anchor, away from the rail's edge, and each Hint keeps
    // its own tooltip state.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Right),
        tooltip = { PlainTooltip { Text(text) } },
        state = rememberTooltipState(),
    ) { content() }
}
