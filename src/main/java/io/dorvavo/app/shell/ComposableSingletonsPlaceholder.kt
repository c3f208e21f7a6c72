package io.dorvavo.app.shell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.dorvavo.app.theme.AppTheme

/** Body of the placeholder screen. */
object `ComposableSingletons$PlaceholderKt` {
  /**
   * A ColumnScope receiver, so the text is placed inside the caller's column and uses the theme's
   * secondary text colour.
   */
  internal val `lambda$-909253016`: @Composable ColumnScope.() -> Unit = {
    Text("Экран появится в следующей части", style = AppTheme.type.body, color = AppTheme.colors.textSecondary)
  }
}
