/*
 * Shows a dismissible sheet with one row per AddChoice, leaving out Scan when cameraScan is false,
 * and passes the tapped choice to onChoice.
 */
package io.dorvavo.app.shell

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.dorvavo.app.components.RowItem
import io.dorvavo.app.components.Sheet
import io.dorvavo.app.theme.AppTheme

@Composable
fun AddMenu(cameraScan: Boolean, onChoice: (AddChoice) -> Unit, onDismiss: () -> Unit) {
    Sheet(onDismiss = onDismiss, title = "Добавить") {
        for (choice in AddChoice.entries) {
            if (choice == AddChoice.Scan && !cameraScan) continue // QR scanning is not offered
            // Each row's click lambda is remembered, keyed on onChoice and choice, so
            // recomposition reuses it until either changes.
            RowItem(
                title = choice.title,
                leading = { Icon(choice.icon, null, tint = AppTheme.colors.textSecondary) },
                onClick = remember(onChoice, choice) { { onChoice(choice) } },
            )
        }
    }
}
