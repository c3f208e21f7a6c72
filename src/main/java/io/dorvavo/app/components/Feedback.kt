/*
 * Provides three feedback composables: a full-width status banner with a tone-tinted icon, text
 * and optional actions; a bottom-centred toast host driven by a Toaster; and a confirmation
 * dialog. ToastHost reads the toaster's serial and current message, shows the message while it is
 * non-null, and starts a timer keyed on the serial that later calls clear with that same serial.
 * LocalToaster hands a Toaster down the composition tree.
 */
package io.dorvavo.app.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import io.dorvavo.app.theme.AppTheme
import kotlinx.coroutines.delay

/** Статусная полоса информированности (Информационная полоса): tone-иконка + текст + опц. действия. */
@Composable
fun Banner(
    text: String,
    tone: Tone,
    modifier: Modifier = Modifier,
    action: String? = null,
    onAction: (() -> Unit)? = null,
    secondAction: String? = null,
    onSecondAction: (() -> Unit)? = null,
    more: List<Pair<String, () -> Unit>> = emptyList(),
) {
    val c = AppTheme.colors
    // Maps each tone to an icon and tint. Info uses the secondary text colour, while the other
    // three tones use their own status colours.
    val (icon, color) = when (tone) {
        Tone.Info -> Icons.Rounded.Info to c.textSecondary
        Tone.Success -> Icons.Rounded.CheckCircle to c.success
        Tone.Warning -> Icons.Rounded.Warning to c.warning
        Tone.Danger -> Icons.Rounded.Error to c.danger
    }
    // Start padding is m, but top, end and bottom are xs.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppTheme.shapes.medium))
            .background(c.surfaceHigh)
            .padding(start = AppTheme.spacing.m, top = AppTheme.spacing.xs, end = AppTheme.spacing.xs, bottom = AppTheme.spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = color)
        // weight(1f) gives the text all the width the icon and actions leave over, which keeps the
        // actions pinned to the end. Text longer than three lines is cut off.
        Text(
            text,
            modifier = Modifier.weight(1f).padding(vertical = AppTheme.spacing.s),
            style = AppTheme.type.bodySmall,
            color = c.text,
            maxLines = 3,
        )
        // An action appears only when both its label and its callback are non-null. The secondary
        // action is placed first, in the muted colour, so the primary action always sits to its
        // right.
        if (secondAction != null && onSecondAction != null) {
            TextAction(secondAction, onSecondAction, color = c.textSecondary)
        }
        if (action != null && onAction != null) {
            TextAction(action, onAction)
        }
        if (more.isNotEmpty()) {
            Box {
                // The open flag is remembered inside this Box, so each banner has its own menu
                // state. Choosing an item closes the menu before running that item's callback.
                var open by remember { mutableStateOf(false) }
                IconAction(Icons.Rounded.MoreVert, "Ещё", { open = true })
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    more.forEach { (label, onClick) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = { open = false; onClick() })
                    }
                }
            }
        }
    }
}

/**
 * With no provider above, reading this yields a default Toaster created by the factory. Because it
 * is a static local, providing a different instance recomposes the whole subtree below it.
 */
val LocalToaster = staticCompositionLocalOf { Toaster() }

@Composable
fun ToastHost(toaster: Toaster, modifier: Modifier = Modifier) {
    val serial = toaster.serial
    // Через 2.5 с убирает сообщение, если с тех пор не было нового
    LaunchedEffect(serial) {
        // When serial changes before 2500 ms pass, LaunchedEffect cancels this coroutine and
        // starts a new one. As a result, clear is only ever called with the serial that was
        // current when its timer began.
        delay(2500)
        toaster.clear(serial)
    }
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.BottomCenter) {
        // The elvis fallback gives Text a non-null string, because AnimatedVisibility keeps its
        // content composed while it fades out.
        AnimatedVisibility(visible = toaster.current != null, enter = fadeIn(), exit = fadeOut()) {
            // Colours are inverted, with the text colour as the background and the background
            // colour as the text, and the width is capped at 480 dp.
            Text(
                text = toaster.current ?: "",
                modifier = Modifier
                    .widthIn(max = 480.dp)
                    .clip(RoundedCornerShape(AppTheme.shapes.medium))
                    .background(AppTheme.colors.text)
                    .padding(horizontal = AppTheme.spacing.l, vertical = AppTheme.spacing.m),
                style = AppTheme.type.body,
                color = AppTheme.colors.background,
            )
        }
    }
}

@Composable
fun ConfirmDialog(
    title: String,
    text: String?,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    danger: Boolean = false,
    dismiss: String = "Отмена",
) {
    val c = AppTheme.colors
    // onDismissRequest reuses onDismiss, so tapping outside the dialog or pressing back behaves
    // the same as the cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(AppTheme.shapes.large),
        containerColor = c.surface,
        titleContentColor = c.text,
        textContentColor = c.textSecondary,
        title = { Text(title, style = AppTheme.type.title) },
        text = text?.let { { Text(it, style = AppTheme.type.body) } },
        confirmButton = {
            TextAction(confirm, onConfirm, color = if (danger) c.danger else c.accent)
        },
        dismissButton = { TextAction(dismiss, onDismiss, color = c.textSecondary) },
    )
}
