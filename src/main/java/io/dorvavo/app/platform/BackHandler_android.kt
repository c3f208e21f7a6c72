package io.dorvavo.app.platform

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

/**
 * Android side of the expect declaration; forwards to the AndroidX BackHandler, which intercepts
 * system back only while enabled.
 */
@Composable
actual fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled = enabled, onBack = onBack)
}
