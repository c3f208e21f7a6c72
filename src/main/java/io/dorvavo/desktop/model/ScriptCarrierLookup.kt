package io.dorvavo.desktop.model

/**
 * Inputs for resolving a script carrier: the script [path], the [pubkeyHex] it is
 * bound to, a display [name], and an optional [primaryParamKey] naming the first
 * parameter field.
 */
data class ScriptCarrierLookup(
    val path: String,
    val pubkeyHex: String,
    val name: String,
    val primaryParamKey: String? = null,
)
