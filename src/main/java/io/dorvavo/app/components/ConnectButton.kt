/*
 * Draws a circular power button whose fill, icon tint and ring colour follow a ConnectLook value.
 * ConnectButton decides whether to wrap the circle in a hover tooltip, and ConnectCircle does all
 * the drawing. Fill and tint changes animate, the ring colour switches at once, and in Busy a 90°
 * segment spins around a grey track.
 */
package io.dorvavo.app.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.dorvavo.app.theme.AppTheme
import io.dorvavo.app.theme.Colors

@Composable
fun ConnectButton(
    look: ConnectLook,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 168.dp,
    shortcut: String? = null,
) {
    // A tooltip appears only when a shortcut is given and the theme is not in touch mode.
    // Otherwise the bare circle is shown, and in both branches the caller's modifier goes to the
    // circle itself.
    val useTooltip = shortcut != null && !AppTheme.touch
    if (!useTooltip) {
        ConnectCircle(look, label, onClick, modifier, size)
    } else {
        val positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Below)
        val state = rememberTooltipState()
        // The tooltip reads label, a middle dot, then the shortcut. For example, label "Connect"
        // and shortcut "K" give "Connect · K".
        TooltipBox(
            positionProvider = positionProvider,
            tooltip = { PlainTooltip { Text("$label · $shortcut") } },
            state = state,
        ) {
            ConnectCircle(look, label, onClick, modifier, size)
        }
    }
}

@Composable
private fun ConnectCircle(
    look: ConnectLook,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
    size: Dp,
) {
    val colors = AppTheme.colors
    // Only On gets the accent fill. Error, Busy and Off all share the surface colour, so they
    // differ only by tint and ring.
    val fill by animateColorAsState(
        when (look) {
            ConnectLook.On -> colors.accent
            else -> colors.surface
        }
    )
    // The when covers each of the four looks with no else branch, so adding a new ConnectLook
    // value forces a choice here.
    val iconTint by animateColorAsState(
        when (look) {
            ConnectLook.On -> colors.onAccent
            ConnectLook.Error -> colors.danger
            ConnectLook.Off -> colors.textSecondary
            ConnectLook.Busy -> colors.accent
        }
    )
    // Unlike fill and tint, this colour is not animated and jumps straight to its new value.
    val ringColor = when (look) {
        ConnectLook.On -> colors.accent
        ConnectLook.Busy -> colors.accent
        ConnectLook.Error -> colors.danger
        ConnectLook.Off -> colors.border
    }
    // The transition runs in every state, but sweep is only read in the Busy branch of the Canvas.
    val transition = rememberInfiniteTransition()
    // The angle rises linearly from 0 to 360 over 1200 ms and then restarts. That is 0.3° per ms,
    // so at 300 ms the segment starts at 90°.
    val sweep by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart)
    )

    // Clipping before background and clickable keeps both the fill and the press ripple circular.
    // The semantics label stands in for the icon, whose own description is null.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(fill)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The 3 dp inset is half of the 6 dp stroke. Since a stroke is centred on its path, this
        // keeps the full ring inside the clipped circle.
        Canvas(Modifier.fillMaxSize().padding(3.dp)) {
            val stroke = 6.dp.toPx()
            if (look == ConnectLook.Busy) {
                // Full track plus a rotating 90° segment while busy
                drawArc(colors.border, 0f, 360f, false, style = Stroke(stroke))
                drawArc(ringColor, sweep, 90f, false, style = Stroke(stroke))
            } else {
                drawArc(ringColor, 0f, 360f, false, style = Stroke(stroke))
            }
        }
        // The icon is 36% of the button size, so the default 168 dp button gives an icon of about
        // 60.5 dp.
        Icon(
            imageVector = Icons.Rounded.PowerSettingsNew,
            contentDescription = null,
            modifier = Modifier.size(size * 0.36f),
            tint = iconTint,
        )
    }
}
