package io.dorvavo.app.components

/** Вид состояния подключения — off / busy / on / error. */
enum class ConnectLook { Off, Busy, On, Error }
