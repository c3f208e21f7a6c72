/*
 * Lays out a full-size screen as a column with an optional top bar, a body that fills the
 * remaining height, and an optional bottom bar. The top bar holds a Back button, a one-line title
 * and caller actions, and drops Back when LocalInPane is true. The body either scrolls with a
 * platform scrollbar from LocalScrollbars or stays fixed, and in both cases caps content width at
 * maxWidth.
 */
package io.dorvavo.app.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.dorvavo.app.nav.LocalInPane
import io.dorvavo.app.platform.LocalScrollbars
import io.dorvavo.app.theme.AppTheme

@Composable
fun ScreenScaffold(
    title: String?,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    bottomBar: (@Composable () -> Unit)? = null,
    scroll: Boolean = true,
    maxWidth: Dp = 720.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val spacing = AppTheme.spacing
    // Inside a list-detail pane no per-screen Back button is shown.
    val effectiveBack = if (LocalInPane.current) null else onBack
    Column(modifier = modifier.fillMaxSize()) {
        // The top bar is skipped only when there is no title and no effective Back; a titled
        // screen inside a pane still gets a bar, just without the button.
        if (title != null || effectiveBack != null) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .padding(
                            start = if (effectiveBack != null) spacing.xs else spacing.page,
                            end = spacing.xs,
                        ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (effectiveBack != null) {
                    IconAction(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Назад", onClick = effectiveBack)
                    Spacer(Modifier.width(spacing.xs))
                }
                // A null title next to a Back button shows an empty string, and weight(1f) makes
                // the title take the row's free width so the actions stay pinned to the end.
                Text(
                    text = title.orEmpty(),
                    style = AppTheme.type.screenTitle,
                    color = AppTheme.colors.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                    content = actions,
                )
            }
        }
        // weight(1f) gives the body only the height the top and bottom bars leave, so the bars
        // stay visible however tall the content is.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            if (scroll) {
                // The scroll state is created only in this branch, so turning scroll off drops it.
                val scrollState = rememberScrollState()
                Column(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(scrollState)
                            .padding(horizontal = spacing.page, vertical = spacing.s),
                ) {
                    // The outer column scrolls and pads while this inner one caps width and puts
                    // spacing.l between children; on a wide window the content stays at the start
                    // edge.
                    Column(
                        modifier = Modifier.widthIn(max = maxWidth),
                        verticalArrangement = Arrangement.spacedBy(spacing.l),
                        content = content,
                    )
                }
                // Scrollbar supplied by the platform.
                LocalScrollbars.current.Vertical(scrollState, Modifier.align(Alignment.CenterEnd))
            } else {
                // Without scrolling, widthIn comes before fillMaxSize, so the column fills the area
                // up to maxWidth; content taller than the area is clipped.
                Column(
                    modifier = Modifier.padding(horizontal = spacing.page).widthIn(max = maxWidth).fillMaxSize(),
                    content = content,
                )
            }
        }
        // Drawn after the weighted body, so it keeps its own measured height at the bottom and
        // never scrolls with the content.
        bottomBar?.invoke()
    }
}
