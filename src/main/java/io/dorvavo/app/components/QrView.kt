/*
 * Draws a QR code for a text: the platform turns the text into a boolean module matrix, kept per
 * text, and a square Canvas paints each true module as a black square on a white rounded card, at
 * most 320 dp wide with 16 dp of white margin inside it.
 */
package io.dorvavo.app.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import io.dorvavo.desktop.service.PlatformServices

/**
 * Общий рендер QR-матрицы: матрицу модулей строит платформа, здесь она
 * рисуется квадратами на белом фоне.
 */
@Composable
fun QrView(
    text: String,
    platform: PlatformServices,
    modifier: Modifier = Modifier,
) {
    // Матрица пересчитывается только при смене текста.
    val matrix = remember(text) { platform.qrMatrix(text) }
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Canvas(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .padding(16.dp)
                .semantics {
                    // Screen readers announce this label instead of the drawing.
                    contentDescription = "QR-код ссылки"
                },
        ) {
            val n = matrix.size
            // An empty matrix draws nothing and leaves only the white card.
            if (n == 0) return@Canvas
            // Cells use the row count for both axes, e.g. 288 px inside the padding with 24 rows
            // gives 12 px cells.
            val cell = size.width / n
            for (y in 0 until n) {
                // Each row uses its own length, so a shorter row never reads past its end.
                for (x in matrix[y].indices) {
                    if (matrix[y][x]) {
                        // The extra half pixel makes neighbouring squares overlap, so fractional
                        // cell sizes leave no gaps.
                        drawRect(
                            color = Color.Black,
                            topLeft = Offset(x * cell, y * cell),
                            size = Size(cell + 0.5f, cell + 0.5f),
                        )
                    }
                }
            }
        }
    }
}
