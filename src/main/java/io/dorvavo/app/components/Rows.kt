/*
 * Builds the themed list-row pieces for Compose screens, with colours, spacing, type and shapes
 * all read from AppTheme. RowItem is the base row. Collapsible reuses it as a header whose click
 * toggles a saved open flag, while ValueRow lays out a title and value that wrap onto two lines
 * when they do not fit side by side. Section stacks its children in a rounded surface with a
 * custom Layout and draws dividers between the non-empty ones, and Group puts padded, evenly
 * spaced form content inside a Section. Section's divider positions are written while measuring
 * and read while drawing, so drawing depends on the measure pass of the same frame having run
 * first.
 */
package io.dorvavo.app.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.app.theme.rowMinHeight
import java.util.Locale

/**
 * Icon used by the copy action in ValueRow.
 */
val CopyIcon: ImageVector = Icons.Rounded.ContentCopy

/** Точка состояния: Off=muted, On=success, Busy=warning, Error=danger */
@Composable
fun StatusDot(status: Status, modifier: Modifier = Modifier) {
    val c = AppTheme.colors
    // Busy and Warning share the warning colour. This `when` has no else branch, so it must cover
    // every Status value, and adding a value needs a branch here.
    val color = when (status) {
        Status.Off -> c.textMuted
        Status.On -> c.success
        Status.Busy -> c.warning
        Status.Warning -> c.warning
        Status.Error -> c.danger
    }
    Box(modifier.size(8.dp).clip(CircleShape).background(color))
}

/** Универсальная строка (используется и в формах, и в Dashboard) */
@Composable
fun RowItem(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    selected: Boolean = false,
    enabled: Boolean = true,
    onDoubleClick: (() -> Unit)? = null
) {
    val c = AppTheme.colors
    val spacing = AppTheme.spacing

    // combinedClickable is attached only when at least one handler is given, so a row with no
    // handlers gets no ripple or click semantics. combinedClickable requires an onClick, so a
    // remembered empty lambda fills it when only long or double click is provided.
    val clickableMod = when {
        onLongClick != null || onClick != null || onDoubleClick != null -> Modifier.combinedClickable(
            enabled = enabled,
            onClick = onClick ?: remember { {} },
            onLongClick = onLongClick,
            onDoubleClick = onDoubleClick
        )
        else -> Modifier
    }

    // Draws a 3dp accent bar down the left edge, behind the content. Because it is applied before
    // the padding, it spans the row's full height.
    val selectedMod = if (selected) {
        Modifier.drawBehind { drawRect(c.accent, size = Size(3.dp.toPx(), size.height)) }
    } else {
        Modifier
    }

    // Disabled takes precedence over selected, so a disabled selected row gets muted text but
    // still shows the accent bar.
    val textColor = when {
        !enabled -> c.textMuted
        selected -> c.accent
        else -> c.text
    }

    // The clickable and selection modifiers come before the padding, so the ripple and the bar
    // cover the padded area as well.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = rowMinHeight())
            .then(clickableMod)
            .then(selectedMod)
            .padding(horizontal = spacing.l, vertical = spacing.s),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (leading != null) {
            leading()
            Spacer(Modifier.width(spacing.m))
        }
        // weight(1f) gives the text column all remaining width, which pushes the trailing slot to
        // the end. Title and subtitle are each capped at two lines with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                color = textColor,
                style = AppTheme.type.body,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = c.textSecondary,
                    style = AppTheme.type.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        if (trailing != null) {
            Spacer(Modifier.width(spacing.s))
            trailing()
        }
    }
}

/** Строка «ключ → значение» с опциональным копированием */
@Composable
fun ValueRow(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    mono: Boolean = false,
    onCopy: (() -> Unit)? = null
) {
    val c = AppTheme.colors
    val spacing = AppTheme.spacing

    // The end padding shrinks to spacing.xs when a copy button follows, so the button sits closer
    // to the edge than the text would.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = rowMinHeight())
            .padding(start = spacing.l, end = if (onCopy != null) spacing.xs else spacing.l),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title has weight(1f) and fills the line next to the value. When the value cannot fit
        // beside it, FlowRow moves the value to its own line, and Alignment.End keeps it
        // right-aligned there.
        FlowRow(
            Modifier
                .weight(1f)
                .padding(vertical = spacing.s),
            horizontalArrangement = Arrangement.spacedBy(spacing.m, Alignment.End),
            itemVerticalAlignment = Alignment.CenterVertically
        ) {
            // The title is limited to one line with no ellipsis, while the value may take any
            // number of lines.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = c.textSecondary,
                style = AppTheme.type.body,
                maxLines = 1
            )
            Text(
                text = value,
                color = c.text,
                style = if (mono) AppTheme.type.mono else AppTheme.type.body
            )
        }
        if (onCopy != null) {
            IconAction(
                icon = CopyIcon,
                contentDescription = "Копировать",
                onClick = onCopy
            )
        }
    }
}

/** Секция: rounded-группа + горизонтальные разделители между рядами */
@Composable
fun Section(
    title: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val c = AppTheme.colors
    val spacing = AppTheme.spacing

    Column(modifier.fillMaxWidth()) {
        // Locale.ROOT keeps the uppercase mapping independent of the device locale.
        if (title != null) {
            Text(
                text = title.uppercase(Locale.ROOT),
                color = c.textMuted,
                style = AppTheme.type.caption,
                modifier = Modifier.padding(start = spacing.l, bottom = spacing.xs)
            )
        }

        // Дочерние ряды измеряются лениво (через Layout), поэтому границы между ними
        // пишем в общую память — Canvas рисуется отложенно и читает её уже после замера.
        val seam = remember { Seams() }
        // Clipping to the rounded shape keeps both the children and the divider lines inside the
        // rounded surface.
        val clip = Modifier.fillMaxWidth().clip(RoundedCornerShape(AppTheme.shapes.medium)).background(c.surface)
        Layout(
            content = content,
            modifier = clip.drawWithContent {
                // Content is drawn first, so the dividers are painted over the rows. Each divider
                // runs from the spacing.l inset to the right edge and is 1dp thick.
                drawContent()
                val x = spacing.l.toPx()
                val h = 1.dp.toPx()
                seam.ys.forEach { y ->
                    val line = y - h / 2   // линия по центру границы
                    drawLine(c.border, Offset(x, line), Offset(size.width, line), strokeWidth = h)
                }
            },
            measurePolicy = remember(seam) { MeasurePolicy { measurables, constraints ->
                val placeables = measurables.map { it.measure(constraints.copy(minHeight = 0)) }
                // Zero-height children are left out of divider placement, so an empty child does
                // not produce a doubled divider.
                val rows = placeables.filter { it.height > 0 }
                // For example, row heights 48, 56 and 40 become [48, 56] after dropLast.
                // runningFold then gives [0, 48, 104], and drop(1) leaves [48, 104], which are the
                // two boundaries between rows. With one or no rows the list is empty and no
                // divider is drawn.
                seam.ys = rows.dropLast(1).runningFold(0f) { y, placeable -> y + placeable.height }.drop(1)
                // The height is the sum of all children, including zero-height ones, which add
                // nothing and so keep the offsets consistent with the ones computed above.
                layout(constraints.maxWidth, placeables.sumOf { it.height }) {
                    var y = 0
                    // Children are stacked top to bottom at x = 0 in the order they were emitted.
                    placeables.forEach { placeable -> placeable.placeRelative(0, y); y += placeable.height }
                }
            } }
        )
    }
}

/** Группа секции с вертикальным интервалом между элементами формы. */
@Composable
fun Group(title: String?, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // All the content goes into a single Column, so Section sees one child and draws no dividers,
    // only the rounded background.
    Section(title, modifier) {
        Column(
            Modifier.fillMaxWidth().padding(AppTheme.spacing.l),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
            content = content
        )
    }
}

/** Раскрываемый блок с шевроном и «запоминанием» состояния. */
@Composable
fun Collapsible(
    title: String,
    modifier: Modifier = Modifier,
    initiallyOpen: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    // rememberSaveable keeps the open flag across recreation. initiallyOpen is read only on the
    // first composition, so later changes to it are ignored.
    var open by rememberSaveable { mutableStateOf(initiallyOpen) }
    // The chevron turns 180° when open, animating between the two angles.
    val rotation by animateFloatAsState(if (open) 180f else 0f)

    Column(modifier.fillMaxWidth()) {
        RowItem(
            title = title,
            trailing = {
                Icon(
                    Icons.Rounded.ExpandMore,
                    contentDescription = null,
                    modifier = Modifier.rotate(rotation),
                    tint = AppTheme.colors.textSecondary
                )
            },
            onClick = { open = !open }
        )
        // Once the collapse animation finishes, AnimatedVisibility removes the content from
        // composition.
        AnimatedVisibility(visible = open) {
            Column(content = content)
        }
    }
}
