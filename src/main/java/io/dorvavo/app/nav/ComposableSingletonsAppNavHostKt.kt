package io.dorvavo.app.nav

import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:ktlint-rules")
internal object ComposableSingletonsAppNavHostKt {
    /**
     * A fixed lambda that ignores its Section argument and draws nothing.
     */
    var `lambda-1`: @Composable (Section) -> Unit = { _: Section -> }
}
