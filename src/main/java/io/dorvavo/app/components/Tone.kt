/*
 * Four message tones, from Info to Danger, carrying no values.
 */
package io.dorvavo.app.components

enum class Tone { Info, Success, Warning, Danger }
