/*
 * Tells apart the two saved subscription types: an account session or an anonymous key.
 */
package io.dorvavo.desktop.model

enum class SubscriptionKind { Account, Key }
