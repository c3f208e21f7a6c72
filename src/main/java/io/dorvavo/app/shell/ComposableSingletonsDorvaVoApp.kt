package io.dorvavo.app.shell

import androidx.compose.runtime.Composable
import io.dorvavo.app.nav.Section

/** Content shown for a section while nothing in it is selected. */
object `ComposableSingletons$DorvaVoAppKt` {
  /**
   * Takes the section so one shared lambda serves every section's empty state instead of one per
   * section.
   */
  internal val `lambda$-881611300`: @Composable (Section) -> Unit = { s ->
    NothingChosen(s)
  }
}
