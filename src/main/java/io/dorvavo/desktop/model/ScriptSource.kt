package io.dorvavo.desktop.model

/** Where an installed script came from; [label] is shown as its source. */
enum class ScriptSource(val label: String) {
    /**
     * [label] is display text only, separate from the constant name.
     */
    Bundled("Пакет DorvaVo"),
    GitHub("GitHub"),
    File("Файл"),
}
