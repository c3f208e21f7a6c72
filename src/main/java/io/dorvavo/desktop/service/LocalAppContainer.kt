package io.dorvavo.desktop.service

import androidx.compose.runtime.staticCompositionLocalOf

/** The [AppContainer] the UI runs on, provided once by DorvaVoApp. */
val LocalAppContainer = staticCompositionLocalOf<AppContainer> { error("AppContainer is not provided") }
