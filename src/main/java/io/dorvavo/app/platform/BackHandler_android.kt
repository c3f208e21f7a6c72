package io.dorvavo.app.platform

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

/**
 * Android only (compiled by android/pom.xml); forwards to the AndroidX BackHandler, which intercepts
 * system back only while enabled.
 */
@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled = enabled, onBack = onBack)
}
