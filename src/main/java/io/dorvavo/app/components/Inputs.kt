/*
 * Themed Material 3 form inputs: a text field, a secret field with a show/hide toggle, a
 * single-choice segmented row, a switch row and a filter chip. Field and SecretField both render
 * through the private TextInput, which applies one OutlinedTextField setup and the shared
 * fieldColors palette; they differ only in transformation, keyboard type and trailing slot. Every
 * component leaves its value with the caller: changes go out through callbacks, and the only state
 * kept here is SecretField's visibility flag. Colors, text styles and corner radii all come from
 * AppTheme, so these composables read it from the current composition.
 */
package io.dorvavo.app.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.dorvavo.app.theme.AppTheme

/**
 * Тёмные поля: container — surface, обводка accent в фокусе,
 * border — в покое, danger — при ошибке.
 */
@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = AppTheme.colors.text,
    unfocusedTextColor = AppTheme.colors.text,
    disabledTextColor = AppTheme.colors.textMuted,
    focusedContainerColor = AppTheme.colors.surface,
    unfocusedContainerColor = AppTheme.colors.surface,
    disabledContainerColor = AppTheme.colors.surface,
    cursorColor = AppTheme.colors.accent,
    focusedBorderColor = AppTheme.colors.accent,
    unfocusedBorderColor = AppTheme.colors.border,
    errorBorderColor = AppTheme.colors.danger,
    focusedLabelColor = AppTheme.colors.accent,
    unfocusedLabelColor = AppTheme.colors.textSecondary,
    errorLabelColor = AppTheme.colors.danger,
    focusedPlaceholderColor = AppTheme.colors.textMuted,
    unfocusedPlaceholderColor = AppTheme.colors.textMuted,
    errorSupportingTextColor = AppTheme.colors.danger,
)

/** Текстовое поле с подписью, плейсхолдером, ошибкой и (опционально) моноширинным вводом. */
@Composable
fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    error: String? = null,
    singleLine: Boolean = true,
    mono: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    trailing: @Composable (() -> Unit)? = null,
) {
    // VisualTransformation.None shows the text exactly as typed. Each edit goes unfiltered to
    // onValueChange, and the field displays whatever value the caller passes back.
    TextInput(
        value = value,
        onValueChange = onValueChange,
        label = label,
        modifier = modifier,
        placeholder = placeholder,
        error = error,
        singleLine = singleLine,
        mono = mono,
        keyboardType = keyboardType,
        trailing = trailing,
        transformation = VisualTransformation.None,
    )
}

/** Общий рендер [Field]/[SecretField]; трансформация задаёт показ или скрытие текста. */
@Composable
private fun TextInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier,
    placeholder: String?,
    error: String?,
    singleLine: Boolean,
    mono: Boolean,
    keyboardType: KeyboardType,
    trailing: @Composable (() -> Unit)?,
    transformation: VisualTransformation,
) {
    // fillMaxWidth is appended after the caller's modifier, so the field fills the width it is
    // given. A non-null error does two things: it sets isError, which switches the border and
    // label to danger, and it shows the message below the field, capped at two lines. A null error
    // hides both. A null placeholder leaves that slot empty rather than drawing an empty Text.
    // mono only swaps the text style between AppTheme.type.mono and body.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        textStyle = if (mono) AppTheme.type.mono else AppTheme.type.body,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        trailingIcon = trailing,
        supportingText = error?.let { e -> { Text(e, maxLines = 2) } },
        isError = error != null,
        visualTransformation = transformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        shape = RoundedCornerShape(AppTheme.shapes.small),
        colors = fieldColors(),
    )
}

/** Поле-секрет с переключателем «показать/скрыть» (RU). */
@Composable
fun SecretField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    error: String? = null,
) {
    // rememberSaveable keeps the show/hide choice across recomposition and state restoration. It
    // starts false, so a newly shown secret is masked; the value itself is not stored here.
    var visible by rememberSaveable { mutableStateOf(false) }
    // The trailing icon shows what a tap will do. While hidden it shows Visibility with
    // "Показать"; while visible it shows VisibilityOff with "Скрыть". A tap flips visible, which
    // recomposes and swaps the transformation between PasswordVisualTransformation and None. The
    // keyboard type stays Password in both states, and placeholder and mono are fixed off.
    TextInput(
        value = value,
        onValueChange = onValueChange,
        label = label,
        modifier = modifier,
        placeholder = null,
        error = error,
        singleLine = true,
        mono = false,
        keyboardType = KeyboardType.Password,
        trailing = {
            val icon = if (visible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility
            val description = if (visible) "Скрыть" else "Показать"
            IconAction(
                icon = icon,
                contentDescription = description,
                onClick = { visible = !visible },
            )
        },
        transformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
    )
}

/**
 * Сегментированный переключатель на сегментах Material 3: неактивные сегменты — surface
 * с обводкой border, выбранный сегмент — accent.
 */
@Composable
fun <T> Segmented(
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    label: (T) -> String,
    modifier: Modifier = Modifier,
    enabled: (T) -> Boolean = { true },
) {
    // Selection is decided by equality, option == selected. If selected is not in options, no
    // segment is highlighted; if several options equal selected, all of them are. onSelect also
    // fires when the tapped segment is already selected, so the caller must ignore repeats if they
    // matter.
    SingleChoiceSegmentedButtonRow(modifier = modifier.fillMaxWidth()) {
        // itemShape takes index and count so only the outer corners of the first and last segments
        // are rounded. With three options, index 0 rounds left, index 2 rounds right and index 1
        // stays square. An empty list renders an empty row.
        options.forEachIndexed { index, option ->
            SegmentedButton(
                selected = option == selected,
                onClick = { onSelect(option) },
                shape = SegmentedButtonDefaults.itemShape(index = index, count = options.size),
                enabled = enabled(option),
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = AppTheme.colors.accent,
                    activeContentColor = AppTheme.colors.onAccent,
                    activeBorderColor = AppTheme.colors.accent,
                    inactiveContainerColor = AppTheme.colors.surface,
                    inactiveContentColor = AppTheme.colors.text,
                    inactiveBorderColor = AppTheme.colors.border,
                    disabledInactiveContentColor = AppTheme.colors.textMuted,
                    disabledInactiveBorderColor = AppTheme.colors.border,
                ),
                // Без значка-галочки у выбранного сегмента.
                icon = {},
            ) {
                // Цвет лейбла берётся из LocalContentColor сегмента; кегль подбирается
                // автоматически от 10sp до размера body с шагом 0.5sp.
                BasicText(
                    text = label(option),
                    style = AppTheme.type.body.copy(color = LocalContentColor.current),
                    maxLines = 1,
                    softWrap = false,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = 10.sp,
                        maxFontSize = AppTheme.type.body.fontSize,
                        stepSize = 0.5.sp,
                    ),
                )
            }
        }
    }
}

/** Строка-переключатель: заголовок + поясняющий подзаголовок + [Switch] (RU). */
@Composable
fun Toggle(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    enabled: Boolean = true,
) {
    // The lambda is remembered with checked as a key, so it is rebuilt whenever checked changes
    // and a row tap always sends the inverse of the current value. For example, checked = true
    // sends onCheckedChange(false). Without checked as a key, a stale lambda would keep sending
    // the same value.
    val onClick = remember(onCheckedChange, checked) { { onCheckedChange(!checked) } }
    // A tap on the row and a tap on the Switch both report through onCheckedChange; the Switch
    // passes its new value directly. The same enabled flag goes to RowItem and to the Switch, so
    // both paths are set together.
    RowItem(
        title = title,
        subtitle = subtitle,
        modifier = modifier,
        onClick = onClick,
        enabled = enabled,
        trailing = {
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                enabled = enabled,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = AppTheme.colors.onAccent,
                    checkedTrackColor = AppTheme.colors.accent,
                    uncheckedThumbColor = AppTheme.colors.textSecondary,
                    uncheckedTrackColor = AppTheme.colors.surfaceHigh,
                    uncheckedBorderColor = AppTheme.colors.border,
                ),
            )
        },
    )
}

/** Чип-фильтр: выбранный — пилюля цвета accent. */
@Composable
fun Chip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leading: ImageVector? = null,
) {
    // The chip keeps no state of its own: selected comes from the caller and onClick does not
    // toggle anything. The border is computed with enabled = true, since this chip never passes a
    // disabled state to FilterChip. When selected, the chip has an accent fill and accent border;
    // otherwise it is surface with the border color.
    FilterChip(
        selected = selected,
        onClick = onClick,
        modifier = modifier,
        label = { Text(text, maxLines = 1, style = AppTheme.type.bodySmall) },
        leadingIcon = leading?.let {
            {
                // The icon is decorative (contentDescription = null), because the label text
                // carries the meaning. It is drawn at a fixed 18dp and only when leading is
                // non-null; otherwise the leadingIcon slot is null.
                Icon(
                    imageVector = it,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
            }
        },
        shape = RoundedCornerShape(AppTheme.shapes.large),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = AppTheme.colors.surface,
            labelColor = AppTheme.colors.text,
            iconColor = AppTheme.colors.textSecondary,
            selectedContainerColor = AppTheme.colors.accent,
            selectedLabelColor = AppTheme.colors.onAccent,
            selectedLeadingIconColor = AppTheme.colors.onAccent,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = AppTheme.colors.border,
            selectedBorderColor = AppTheme.colors.accent,
        ),
    )
}
