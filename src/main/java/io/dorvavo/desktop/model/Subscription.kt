package io.dorvavo.desktop.model

private val CLOSED_ORDER = setOf("paid", "canceled", "expired", "failed")

/**
 * Minimal percent-decoder (`%XX`, and `+` as space) used by the invite parser.
 * Malformed escapes pass through literally, never throwing.
 */
internal fun String.percentDecode(): String {
    // Bytes are collected first so that multi-byte UTF-8 escapes like "%D0%9E" decode as one
    // character.
    val out = mutableListOf<Byte>()
    var i = 0
    while (i < length) {
        when (val c = this[i]) {
            '+' -> out += ' '.code.toByte()
            '%' -> {
                val hex = if (i + 2 < length) substring(i + 1, i + 3) else null
                if (hex != null && hex.all { it.isHexDigit() }) {
                    out += hex.toInt(16).toByte()
                    // Skips the two hex digits; the i++ below skips the '%'.
                    i += 2
                } else {
                    out += c.toString().encodeToByteArray().toList()
                }
            }
            else -> out += c.toString().encodeToByteArray().toList()
        }
        i++
    }
    // Invalid UTF-8 becomes replacement characters instead of throwing.
    return out.toByteArray().decodeToString()
}

private fun Char.isHexDigit(): Boolean =
    this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'
