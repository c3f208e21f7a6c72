package io.dorvavo.app.components

/** Хранит вертикальные координаты швов. */
internal class Seams {
    /** Вертикальные координаты. */
    var ys: List<Float> = emptyList()
}
