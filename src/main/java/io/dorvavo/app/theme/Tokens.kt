/*
 * Defines the app's design tokens (two color palettes, a type scale, spacing steps and corner
 * radii) and hands them to composables through static composition locals. AppTheme(dark, touch,
 * content) picks a palette, builds the type scale for the touch flag, maps the palette onto a
 * Material color scheme, then provides the locals and wraps the content in MaterialTheme. The
 * AppTheme object's getters read back whatever the nearest such call provided. Outside any call,
 * the locals' own defaults apply: the dark palette and the non-touch type scale. rowMinHeight
 * reads the touch flag the same way.
 */
package io.dorvavo.app.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * DorvaVo app design tokens. Density-aware via the `touch` flag of [AppTheme].
 */

data class Colors(
  val background: Color,
  val surface: Color,
  val surfaceHigh: Color,
  val border: Color,
  val text: Color,
  val textSecondary: Color,
  val textMuted: Color,
  val accent: Color,
  val onAccent: Color,
  val success: Color,
  val warning: Color,
  val danger: Color,
)

// Dark palette.
val DarkColors =
  Colors(
    background = Color(0xFF0E0E11),
    surface = Color(0xFF1A1B1F),
    surfaceHigh = Color(0xFF26272C),
    border = Color(0xFF2E2F35),
    text = Color(0xFFECECEE),
    textSecondary = Color(0xFFA9ACB2),
    textMuted = Color(0xFF6E7178),
    accent = Color(0xFFFBB26A),
    onAccent = Color(0xFF1A1205),
    success = Color(0xFF5CC98A),
    warning = Color(0xFFF2C14E),
    danger = Color(0xFFF2675C),
  )

// Light palette.
val LightColors =
  Colors(
    background = Color(0xFFF6F6F7),
    surface = Color(0xFFFFFFFF),
    surfaceHigh = Color(0xFFEDEDF0),
    border = Color(0xFFDDDDE2),
    text = Color(0xFF16171A),
    textSecondary = Color(0xFF55585E),
    textMuted = Color(0xFF8A8D93),
    accent = Color(0xFFA0561A),
    onAccent = Color(0xFFFFFFFF),
    success = Color(0xFF1E8A4C),
    warning = Color(0xFF9A6B00),
    danger = Color(0xFFC6362B),
  )

/** Spacing steps of the layout grid. */
data class Spacing(
  val xs: Dp = 4.dp,
  val s: Dp = 8.dp,
  val m: Dp = 12.dp,
  val l: Dp = 16.dp,
  val page: Dp = 16.dp,
)

/** Corner radii, used as RoundedCornerShape(AppTheme.shapes.medium). */
data class Shapes(
  val small: Dp = 8.dp,
  val medium: Dp = 12.dp,
  val large: Dp = 16.dp,
)

/** Minimum touch-target height for interactive controls. */
val MinTouch: Dp = 48.dp

/**
 * These defaults apply only to code that reads tokens with no AppTheme call above it. Because the
 * locals are static, a change in a provided value recomposes all content under the provider, not
 * just the readers.
 */
internal val LocalColors = staticCompositionLocalOf { DarkColors }
internal val LocalType = staticCompositionLocalOf { type(false) }
internal val LocalSpacing = staticCompositionLocalOf { Spacing() }
internal val LocalShapes = staticCompositionLocalOf { Shapes() }
internal val LocalTouch = staticCompositionLocalOf { false }

// Sizes are fontSize/lineHeight in sp for non-touch mode; touch mode adds 1sp.
data class Type(
  val screenTitle: TextStyle, // SemiBold, 22/28
  val title: TextStyle,       // Medium, 16/22
  val body: TextStyle,        // Regular, 14/20
  val bodySmall: TextStyle,   // Regular, 13/18
  val caption: TextStyle,     // Medium, 12/16
  val mono: TextStyle,        // Monospace, 13/18
)

/**
 * Builds the type scale by adding the same offset to every font size and line height. For example,
 * with touch true, body becomes 15sp over 21sp and screenTitle becomes 23sp over 29sp.
 */
private fun type(touch: Boolean): Type {
  val s = if (touch) 1 else 0 // +1sp in touch mode
  return Type(
    screenTitle = TextStyle(fontSize = (22 + s).sp, fontWeight = FontWeight.SemiBold, lineHeight = (28 + s).sp),
    title = TextStyle(fontSize = (16 + s).sp, fontWeight = FontWeight.Medium, lineHeight = (22 + s).sp),
    body = TextStyle(fontSize = (14 + s).sp, lineHeight = (/* ~1.45 */ 20 + s).sp),
    bodySmall = TextStyle(fontSize = (13 + s).sp, lineHeight = (18 + s).sp),
    caption = TextStyle(fontSize = (12 + s).sp, fontWeight = FontWeight.Medium, lineHeight = (16 + s).sp),
    mono = TextStyle(fontSize = (13 + s).sp, fontFamily = FontFamily.Monospace, lineHeight = (18 + s).sp),
  )
}

/** Reads the tokens that the nearest [AppTheme] call provides. */
object AppTheme {
  /**
   * Each getter only reads its local, which is why it can be marked read-only composable. It
   * returns the value from the nearest enclosing provider, or the default above when there is
   * none.
   */
  val colors: Colors
    @Composable @ReadOnlyComposable get() = LocalColors.current
  val type: Type
    @Composable @ReadOnlyComposable get() = LocalType.current
  val spacing: Spacing
    @Composable @ReadOnlyComposable get() = LocalSpacing.current
  val shapes: Shapes
    @Composable @ReadOnlyComposable get() = LocalShapes.current
  val touch: Boolean
    @Composable @ReadOnlyComposable get() = LocalTouch.current
}

/** Minimum list-row height; taller in touch mode. */
@Composable
fun rowMinHeight(): Dp = if (AppTheme.touch) 56.dp else 44.dp

/**
 * Screens that read AppTheme tokens or rowMinHeight must sit inside this call. Outside it they get
 * the defaults, which ignore both the light palette and the touch flag.
 */
@Composable
fun AppTheme(dark: Boolean, touch: Boolean, content: @Composable () -> Unit) {
  // The dark flag picks both the token palette and which Material default scheme gets copied. Any
  // Material roles not overridden below keep the matching light or dark Material defaults.
  val colors = if (dark) DarkColors else LightColors
  // Map the app palette onto the Material color roles.
  val scheme =
    (if (dark) darkColorScheme() else lightColorScheme()).copy(
      primary = colors.accent,
      onPrimary = colors.onAccent,
      background = colors.background,
      onBackground = colors.text,
      surface = colors.surface,
      onSurface = colors.text,
      surfaceVariant = colors.surfaceHigh,
      onSurfaceVariant = colors.textSecondary,
      surfaceContainer = colors.surface,
      surfaceContainerHigh = colors.surfaceHigh,
      surfaceContainerLow = colors.surface,
      surfaceContainerHighest = colors.surfaceHigh,
      outline = colors.border,
      outlineVariant = colors.border,
      error = colors.danger,
    )
  // Spacing and Shapes are always provided with their default values, whatever touch is. Only the
  // type scale and the touch flag vary with touch.
  CompositionLocalProvider(
    LocalColors provides colors,
    LocalType provides type(touch),
    LocalSpacing provides Spacing(),
    LocalShapes provides Shapes(),
    LocalTouch provides touch,
  ) {
    // MaterialTheme sits inside the providers, so the content sees both the app tokens and the
    // Material scheme built from the same palette.
    MaterialTheme(colorScheme = scheme, content = content)
  }
}
