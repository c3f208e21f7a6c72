/*
 * Shows a dismissible modal panel with an optional title above caller content, and picks its
 * container from the current window width. The title and content are built once as one scrollable
 * column. That column is placed either in a fully expanded bottom sheet or in a dialog holding a
 * width-capped, rounded surface. Both containers pass dismissal to onDismiss and use the theme's
 * surface and text colors.
 */
package io.dorvavo.app.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import io.dorvavo.app.theme.AppTheme

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Sheet(
    onDismiss: () -> Unit,
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = AppTheme.colors
    val density = LocalDensity.current
    // Container width comes in pixels, and converting it through density lets it be compared with
    // dp. For example, 1080 px at density 2.625 is about 411 dp, which takes the bottom-sheet
    // branch.
    val windowWidth = with(density) { LocalWindowInfo.current.containerSize.width.toDp() }

    // Kept as a lambda so both branches render the same title and content, and the vertical scroll
    // keeps tall content reachable inside either container.
    val body: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = AppTheme.spacing.l),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // With a null title no header is drawn, so content starts at the top of the column.
            if (title != null) {
                Text(
                    text = title,
                    modifier = Modifier.padding(horizontal = AppTheme.spacing.l, vertical = AppTheme.spacing.m),
                    style = AppTheme.type.title,
                    color = colors.text
                )
            }
            content()
        }
    }

    // Narrow windows get a bottom sheet, wider ones a centered dialog.
    if (windowWidth < 600.dp) {
        // Skipping the partially expanded state makes the sheet open straight to full height.
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = colors.surface,
            contentColor = colors.text
        ) {
            body()
        }
    } else {
        Dialog(onDismissRequest = onDismiss) {
            // The 480 dp cap keeps the dialog from stretching across wide windows.
            Surface(
                modifier = Modifier.widthIn(max = 480.dp),
                shape = RoundedCornerShape(AppTheme.shapes.large),
                color = colors.surface,
                contentColor = colors.text
            ) {
                // This extra top padding applies only in the dialog branch.
                Column(
                    modifier = Modifier.padding(top = AppTheme.spacing.s),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    body()
                }
            }
        }
    }
}
