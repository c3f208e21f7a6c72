package io.dorvavo.app.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.rememberDecoratedNavEntries
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.scene.SinglePaneSceneStrategy
import androidx.navigation3.ui.NavDisplay

/**
 * One [NavDisplay] for the whole app. Each section keeps its own decorated nav stack;
 * the Home stack is always at the bottom and the active section's stack is shown on
 * top of it.
 */
@Composable
fun AppNavHost(
    navigator: AppNavigator,
    wide: Boolean,
    modifier: Modifier = Modifier,
    nothingChosen: @Composable (Section) -> Unit = { },
    entry: (Dest) -> NavEntry<Dest>,
) {
    // Decorator order matters: saveable state wraps outside the view-model store for every entry.
    val decorators = listOf(
        rememberSaveableStateHolderNavEntryDecorator<Dest>(),
        rememberViewModelStoreNavEntryDecorator<Dest>(),
    )

    // Every section's stack is decorated on each composition, so a section keeps its
    // state while another one is shown.
    val stacks = Section.entries.associateWith { section ->
        key(section) {
            // Keying by section keeps each stack's remembered decoration in its own slot, so
            // entries and saved state never move between sections.
            rememberDecoratedNavEntries(navigator.stack(section), decorators, entry)
        }
    }
    // Home is always decorated and placed first, so back from another section's root returns to
    // the Home stack.
    val home = stacks.getValue(Section.Home)
    // On Home only its own stack shows; any other section's entries are appended above Home's.
    val entries = if (navigator.section != Section.Home) home + stacks.getValue(navigator.section) else home

    // The list-detail strategy is tried first; single pane is the fallback when it declines, such
    // as when not wide.
    NavDisplay(
        entries = entries,
        modifier = modifier,
        sceneStrategies = listOf(
            ListDetailSceneStrategy(wide, nothingChosen),
            SinglePaneSceneStrategy(),
        ),
        onBack = { navigator.back() },
    )
}

/** Wraps a destination's composable into the nav entry that carries it. */
fun destEntry(
    dest: Dest,
    metadata: Map<String, Any> = emptyMap(),
    content: @Composable () -> Unit,
) = NavEntry(dest, contentKey = "${dest.owner.name}/$dest", metadata = metadata) { content() }
