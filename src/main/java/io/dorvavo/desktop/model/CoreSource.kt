package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/**
 * Where the desktop takes its core from: the built-in one, the latest release of a core repository
 * ([repo], "owner/name"), or a file the user points at (`customCorePath`).
 * kotlinx.serialization stores the constant names, so renaming a constant changes the stored value.
 */
@Serializable
enum class CoreSource(val label: String, val repo: String?) {
    /**
     * [repo] is null for the two sources that are not taken from a repository release.
     */
    Bundled("Встроенное", null),
    Official("Оригинал", CoreRepos.OFFICIAL),
    Fork("Форк", CoreRepos.FORK),
    /**
     * The path itself is kept apart, in `customCorePath`.
     */
    Custom("Свой файл", null),
}
