/*
 * Groups one account notice's key, title and text into a value.
 */
package io.dorvavo.app.account

/**
 * As a data class, two notices are equal when all three strings match.
 */
data class AccountNotice(val key: String, val title: String, val text: String)
