package io.dorvavo.app.shell

import androidx.compose.runtime.Composable

/** Empty overlay content. */
object `ComposableSingletons$OverlaysKt` {
  /**
   * Draws nothing; used where an overlay slot needs content but none should appear.
   */
  internal val `lambda$-1541710727`: @Composable () -> Unit = { }
}
