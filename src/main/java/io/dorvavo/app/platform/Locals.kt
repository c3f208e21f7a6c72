package io.dorvavo.app.platform

import androidx.compose.runtime.staticCompositionLocalOf

/** true on touch platforms (Android): no tooltips or shortcuts, full-screen browser overlays. */
val LocalTouchUi = staticCompositionLocalOf { false }

/** Scrollbars the platform draws; none by default. */
val LocalScrollbars = staticCompositionLocalOf<Scrollbars> { NoScrollbars }

/** The window's shortcut registry; screens register handlers for the time they are shown. */
val LocalShortcuts = staticCompositionLocalOf { Shortcuts() }

/** Draws the platform's browser pages; nothing by default. */
val LocalBrowserViews = staticCompositionLocalOf<BrowserViews> { NoBrowserViews }
