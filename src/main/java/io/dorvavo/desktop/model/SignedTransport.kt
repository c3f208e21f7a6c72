package io.dorvavo.desktop.model

/** A script transport as downloaded: its [bytes] and the author's [signature] over them. */
class SignedTransport(val bytes: ByteArray, val signature: ByteArray)
