package io.dorvavo.desktop.model

/** How much a journal line matters. */
enum class LogLevel { Debug, Info, Success, Warning, Error }
