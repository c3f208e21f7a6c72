package io.dorvavo.app.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.app.theme.MinTouch

/** Основная кнопка: заливка accent, текст onAccent, опциональная иконка слева. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    val c = AppTheme.colors
    // heightIn keeps at least a MinTouch-high target and lets a longer label grow the button.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = MinTouch),
        enabled = enabled,
        shape = RoundedCornerShape(AppTheme.shapes.medium),
        colors = ButtonDefaults.buttonColors(
            containerColor = c.accent,
            contentColor = c.onAccent,
            disabledContainerColor = c.surfaceHigh,
            disabledContentColor = c.textMuted,
        ),
    ) {
        ButtonLabel(text, icon)
    }
}

/** Второстепенная кнопка: обводка border на фоне surface. */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    val c = AppTheme.colors
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = MinTouch),
        enabled = enabled,
        shape = RoundedCornerShape(AppTheme.shapes.medium),
        border = BorderStroke(1.dp, c.border),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = c.surface,
            contentColor = c.text,
            disabledContentColor = c.textMuted,
        ),
    ) {
        ButtonLabel(text, icon)
    }
}

/** Кнопка необратимого действия: заливка danger. */
@Composable
fun DangerButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = AppTheme.colors
    // The label uses the background colour to stand out on the danger fill. Disabled, it looks
    // like a disabled primary button.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = MinTouch),
        enabled = enabled,
        shape = RoundedCornerShape(AppTheme.shapes.medium),
        colors = ButtonDefaults.buttonColors(
            containerColor = c.danger,
            contentColor = c.background,
            disabledContainerColor = c.surfaceHigh,
            disabledContentColor = c.textMuted,
        ),
    ) {
        ButtonLabel(text, null)
    }
}

/** Текстовое действие без рамки; по умолчанию цвета accent. */
@Composable
fun TextAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = AppTheme.colors.accent,
) {
    // Disabled text is always textMuted, whatever color is passed.
    TextButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = MinTouch),
        enabled = enabled,
        colors = ButtonDefaults.textButtonColors(contentColor = color, disabledContentColor = AppTheme.colors.textMuted),
    ) {
        // One line; longer text ends in an ellipsis.
        Text(text, style = AppTheme.type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Кнопка-иконка 48 dp. */
@Composable
fun IconAction(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = AppTheme.colors.textSecondary,
) {
    // Fixed size MinTouch in both directions, so it stays a square.
    IconButton(
        onClick = onClick,
        modifier = modifier.size(MinTouch),
        enabled = enabled,
        colors = IconButtonDefaults.iconButtonColors(contentColor = tint, disabledContentColor = AppTheme.colors.textMuted),
    ) {
        Icon(icon, contentDescription = contentDescription)
    }
}

/**
 * Shared label: an optional 18 dp icon, a gap of spacing.s, then single-line text.
 */
@Composable
private fun ButtonLabel(text: String, icon: ImageVector?) {
    if (icon != null) {
        // No description, because the text beside the icon already says it.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(AppTheme.spacing.s))
    }
    Text(text, style = AppTheme.type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
