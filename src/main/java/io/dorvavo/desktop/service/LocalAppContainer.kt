package io.dorvavo.desktop.service

import androidx.compose.runtime.staticCompositionLocalOf

/** The [AppContainer] the UI runs on, provided once by DorvaVoApp. */
val LocalAppContainer = staticCompositionLocalOf<AppContainer> { error("AppContainer is not provided") }

/** Alias of [LocalAppContainer] (a field, so its getter does not clash with the one of [LocalAppContainer]). */
@JvmField
val localAppContainer = LocalAppContainer
