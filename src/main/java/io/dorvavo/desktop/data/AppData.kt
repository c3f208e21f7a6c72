package io.dorvavo.desktop.data

import java.io.File

/** The program's data folder: the `dorvavo.data` system property, else the user's app-data folder. */
object AppData {
    /**
     * This is recomputed on every read and creates the folder if needed. The system property takes
     * precedence over the OS default.
     */
    val dir: File
        get() {
            System.getProperty("dorvavo.data")?.let { return File(it).apply { mkdirs() } }
            val home = System.getProperty("user.home")
            val os = System.getProperty("os.name").lowercase()
            val base = when {
                // When APPDATA is unset, the usual Roaming path under home is used.
                os.startsWith("windows") -> System.getenv("APPDATA") ?: "$home/AppData/Roaming"
                os.startsWith("mac") -> "$home/Library/Application Support"
                else -> System.getenv("XDG_DATA_HOME") ?: "$home/.local/share"
            }
            return File(base, "DorvaVo").apply { mkdirs() }
        }
}
