/*
 * Renders two themed status composables: a progress line and a changes bar that reuses it. Callers
 * pass all state and callbacks in, and nothing is remembered between recompositions. The bar picks
 * its content from its arguments. While a task runs, it shows only the progress line. Otherwise it
 * can show a message and the edit controls together.
 */
package io.dorvavo.app.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import io.dorvavo.app.theme.AppTheme

/**
 * The text gets the leftover width through weight(1f), so the optional action keeps its natural
 * size; long text is cut to two lines with an ellipsis.
 */
@Composable
fun ProgressLine(
    text: String,
    modifier: Modifier = Modifier,
    onDetails: (() -> Unit)? = null,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.xs)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text,
                modifier = Modifier.weight(1f),
                color = AppTheme.colors.textSecondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = AppTheme.type.bodySmall,
            )
            // The details action is drawn only when a callback is supplied; passing null removes
            // it entirely.
            if (onDetails != null) {
                TextAction("Подробнее", onDetails, color = AppTheme.colors.textSecondary)
            }
        }
        // No progress value is passed, so the indicator is indeterminate and animates without
        // showing a fraction.
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = AppTheme.colors.accent,
            trackColor = AppTheme.colors.surfaceHigh,
        )
    }
}

/**
 * Строка статуса изменений.
 *
 * Пока идёт задача ([busy]) — показывает её прогресс. Иначе — ошибку или
 * предупреждение ([problem]), а при несохранённых правках ([changes]) —
 * кнопки «Отменить/Применить»; при [problem] «Применить» недоступна.
 * Если нет ни правок, ни задачи, ни ошибки — ничего не показывается.
 */
@Composable
fun ChangesBar(
    changes: Int,
    busy: String?,
    problem: String?,
    error: String?,
    onDiscard: () -> Unit,
    onApply: () -> Unit,
    modifier: Modifier = Modifier,
    applyLabel: String = "Применить",
) {
    // The check covers error but not problem, so changes = 0, busy = null, error = null and
    // problem = "x" renders nothing.
    if (changes == 0 && busy == null && error == null) return
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    Column(
        modifier
            .fillMaxWidth()
            .background(colors.surface)
            .padding(horizontal = spacing.page, vertical = spacing.m),
        verticalArrangement = Arrangement.spacedBy(spacing.s),
    ) {
        if (busy != null) {
            ProgressLine(busy)
        } else {
            (error ?: problem)?.let {
                Text(it, color = if (error != null) colors.danger else colors.warning, style = AppTheme.type.bodySmall)
            }
            if (changes > 0) {
                Text("Изменено: $changes", color = colors.text, maxLines = 1, style = AppTheme.type.body)
                Row(horizontalArrangement = Arrangement.spacedBy(spacing.s), verticalAlignment = Alignment.Top) {
                    SecondaryButton("Отменить", onDiscard, modifier = Modifier.weight(1f))
                    // Apply is disabled only by problem; a set error leaves it enabled.
                    PrimaryButton(applyLabel, onApply, modifier = Modifier.weight(1f), enabled = problem == null)
                }
            }
        }
    }
}
