package io.dorvavo.app.nav

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * The app's whole navigation model. Each [Section] has its own stack;
 * switching to a tab you've already been in puts you back exactly where you
 * left off.
 */
class AppNavigator(initial: NavState = NavState()) {
    /** The tab currently shown. */
    var section by mutableStateOf(initial.section)
        /**
         * Only navigation methods change the tab, so callers can't bypass the stack rules.
         */
        private set

    // One stack per tab; a tab with no saved entries starts at its root.
    private val stacks: Map<Section, SnapshotStateList<Dest>> =
        Section.entries.associateWith { tab ->
            mutableStateListOf<Dest>().apply {
                // A saved stack is taken as given here; restore is what guarantees it starts with
                // the root.
                val kept = initial.stacks[tab].orEmpty()
                // Every stack holds at least one entry, so last() in top and open never fails
                // on an empty list.
                addAll(kept.ifEmpty { listOf(rootOf(tab)) })
            }
        }

    /** [section]'s stack, root first. */
    fun stack(section: Section): List<Dest> = stacks.getValue(section)

    /** The destination currently on screen — the top of the current tab's stack. */
    fun top(): Dest = stacks.getValue(section).last()

    /** True if there is anywhere to go back to: deeper in this tab, or back to Home.*/
    val canGoBack: Boolean get() = stacks.getValue(section).size > 1 || section != Section.Home

    /**
     * Pushes [dest] onto its owning tab's stack, making that tab current.
     *
     * A root destination isn't stacked on top of whatever was already there;
     * it pops back to the tab's root instead, dropping everything that was
     * above it on this stack. A destination already on top isn't pushed again.
     */
    fun open(dest: Dest) {
        // The tab switch comes first, so opening a destination from another tab moves to that tab.
        section = dest.owner
        val stack = stacks.getValue(dest.owner)
        when {
            dest.isRoot -> popToRoot(stack)
            // A non-root duplicate of the top is ignored, so opening twice leaves one entry.
            stack.last() != dest -> stack.add(dest)
        }
    }

    /**
     * Switches to [target]'s own stack, leaving every other tab's stack intact —
     * reselecting the tab you're already on pops back to its root instead.
     */
    fun select(target: Section) {
        // Reselecting the current tab resets it to its root; selecting another tab leaves its
        // stack untouched.
        if (target == section) {
            popToRoot(stacks.getValue(target))
        } else {
            section = target
        }
    }

    /**
     * Pops one destination within the current tab's stack; if this is already
     * its root, moves back to Home instead. Returns false when already at
     * Home's root.
     */
    fun back(): Boolean {
        val currentStack = stacks.getValue(section)
        if (currentStack.size > 1) {
            // The root is never popped, which keeps the stack non-empty.
            currentStack.removeAt(currentStack.lastIndex)
            return true
        }
        if (section != Section.Home) {
            // Leaving a tab at its root keeps its stack, so returning to it shows that root again.
            section = Section.Home
            return true
        }
        return false
    }

    /** Swaps the top of [dest]'s own tab stack. */
    fun replaceTop(dest: Dest) {
        val stack = stacks.getValue(dest.owner)
        // The root is kept; when only the root is present, this behaves like a plain open.
        if (stack.size > 1) stack.removeAt(stack.lastIndex)
        open(dest)
    }

    /**
     * Removes every non-root destination matching [predicate] from every tab's
     * stack.
     */
    fun forget(predicate: (Dest) -> Boolean) {
        // The root is never removed, so every stack keeps at least one entry.
        stacks.values.forEach { stack ->
            stack.removeAll { !it.isRoot && predicate(it) }
        }
    }

    /** The current tab and its stacks, for persisting across process death. */
    fun snapshot(): NavState = NavState(
        section = section,
        stacks = stacks.mapValues { (_, stack) -> stack.toList() },
    )

    /** Drops everything above [stack]'s root. */
    private fun popToRoot(stack: SnapshotStateList<Dest>) {
        while (stack.size > 1) {
            stack.removeAt(stack.lastIndex)
        }
    }

    companion object {

        /**
         * Rebuilds the navigator from saved state. Every tab always gets its
         * root at the bottom; saved entries that belong to another tab or are
         * roots themselves are dropped. [keep] prunes a tab's saved stack from
         * the first destination it rejects onward.
         */
        fun restore(state: NavState?, keep: (Dest) -> Boolean): AppNavigator {
            // With no saved state, the result is the default navigator.
            if (state == null) return AppNavigator()
            return AppNavigator(
                NavState(
                    section = state.section,
                    stacks = Section.entries.associateWith { tab ->
                        val saved = state.stacks[tab].orEmpty()
                            .filter { it.owner == tab && !it.isRoot }
                            .takeWhile(keep)
                        // The root is added back after filtering, so saved roots never appear
                        // twice and each stack starts with its root.
                        listOf(rootOf(tab)) + saved
                    },
                ),
            )
        }
    }
}
