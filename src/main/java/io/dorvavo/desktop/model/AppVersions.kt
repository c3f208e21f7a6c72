package io.dorvavo.desktop.model

/**
 * Pure version comparison.
 *
 * Versions are compared **numerically, dot by dot** — so `0.10.0` is correctly
 * newer than `0.9.0`, unlike a naive string compare. A leading `v` / `V` is
 * ignored, as are any pre-release (`-rc.1`) or build (`+sha`) suffixes: only
 * the numeric core is considered.
 */
object AppVersions {

    /**
     * The numeric `x.y.z…` components of [text], or null if it isn't a version.
     * e.g. `"v1.4.2-beta"` → `[1, 4, 2]`; `"banana"` → null.
     */
    fun parse(text: String): List<Int>? {
        // Only the first prefix character and the first suffix marker matter, so "v1.2-rc+b" keeps
        // "1.2" and "-1.0" leaves an empty core.
        val core = text.trim()
            .removePrefix("v").removePrefix("V")
            .substringBefore('-').substringBefore('+')
        if (core.isEmpty()) return null
        // The non-local return makes any non-numeric part, including an empty one from "1..2" or a
        // trailing dot, reject the whole version.
        val parts = core.split('.').map { it.toIntOrNull() ?: return null }
        return parts.takeIf { it.all { n -> n >= 0 } }
    }

    /**
     * True iff [candidate] is a strictly newer version than [current]. Missing
     * components count as 0 (`1.4` == `1.4.0`). If either [candidate] or
     * [current] cannot be parsed, the result is false.
     */
    fun isNewer(candidate: String, current: String): Boolean {
        val cand = parse(candidate) ?: return false
        val cur = parse(current) ?: return false
        val max = maxOf(cand.size, cur.size)
        for (i in 0 until max) {
            val a = cand.getOrElse(i) { 0 }
            val b = cur.getOrElse(i) { 0 }
            // The first differing component decides, so 0.10.0 against 0.9.0 stops at index 1 with
            // 10 > 9.
            if (a != b) return a > b
        }
        // Equal cores after padding, such as 1.4 and 1.4.0, are not newer.
        return false
    }
}
