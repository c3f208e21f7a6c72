/*
 * Lists five states, from Off through Error, with no attached data.
 */
package io.dorvavo.app.components

enum class Status { Off, Busy, On, Warning, Error }
