package io.dorvavo.desktop.service

/** A failed step with a third-party account; [cancelled] when the user closed the sign-in. */
class AccountException(message: String, val cancelled: Boolean = false) : Exception(message)
