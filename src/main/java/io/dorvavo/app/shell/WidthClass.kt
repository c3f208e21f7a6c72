/*
 * Four width classes, declared in ordinal order from Phone to Expanded.
 */
package io.dorvavo.app.shell

enum class WidthClass { Phone, Compact, Medium, Expanded }
