/*
 * Three summary tones, where Unknown stands apart from both Ok and Attention.
 */
package io.dorvavo.app.account

enum class SummaryTone {
    Ok,
    Attention,
    Unknown,
}
