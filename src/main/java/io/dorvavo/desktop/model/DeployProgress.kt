package io.dorvavo.desktop.model

/**
 * A step of uploading a node to a web host: [phase] "upload" (file [n] of [of]), "skipped" (an
 * optional file was refused, [note] names it) or "retry" (the transfer is sent again).
 */
data class DeployProgress(val phase: String, val n: Int = 0, val of: Int = 0, val note: String = "")
