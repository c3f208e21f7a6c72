package io.dorvavo.desktop.service

/** Which platform the app runs on. */
enum class PlatformKind { Desktop, Android }
