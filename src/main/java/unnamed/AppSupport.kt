/*
 * Finds the program's folder on disk and keeps two files in it: the user settings as a properties
 * file, and the reopen history as one path per line. Each change to either file is written at
 * once, and the folder is created first when it is missing.
 */
package unnamed

import java.io.File
import java.util.Properties

import javafx.application.HostServices
import javafx.scene.Scene

import org.apache.logging.log4j.LogManager

object AppSupport {
    private val LOG = LazyLogger(LogManager.getLogger(loggerName(AppSupport::class.java)))
    var hostServices: HostServices? = null

    /** The folder that holds all the program keeps on disk. */
    fun home(): File = File(System.getProperty("program.home") ?: (System.getProperty("user.home") + "/.program"))

    fun reopenHistory() = ReopenHistory(File(home(), "history.txt"))

    fun browse(scene: Scene?, url: String) {
        LOG.log { "Browse: $url" }
        hostServices?.showDocument(url)
    }
}

/** The user settings, kept in settings.properties in the program's folder. */
object UserSettings {
    private val file get() = File(AppSupport.home(), "settings.properties")
    /**
     * Loaded on first use only, so later edits to the file on disk are not read back while the
     * program runs.
     */
    private val properties by lazy { Properties().apply { if (file.exists()) file.reader().use { load(it) } } }

    operator fun get(key: String): String? = properties.getProperty(key)

    operator fun set(key: String, value: String?) {
        if (value == null) properties.remove(key) else properties.setProperty(key, value)
        // Every set rewrites the whole file, so each single change is saved at once.
        file.parentFile.mkdirs()
        file.writer().use { properties.store(it, null) }
    }
}

class ReopenHistory(private val file: File) {
    class Entry(private val file: File) {
        fun file() = file
    }

    /**
     * A missing file gives no entries, and blank lines are skipped.
     */
    fun entries(): List<Entry> = if (file.exists()) file.readLines().filter { it.isNotBlank() }.map { Entry(File(it)) } else emptyList()

    /** Puts the file first, once. */
    fun add(project: File) {
        val path = project.absolutePath
        file.parentFile.mkdirs()
        // Example: with a stored history of b then a, adding a writes a then b, with the older
        // copy of a filtered out.
        file.writeText((listOf(path) + entries().map { it.file().path }.filter { it != path }).joinToString("\n"))
    }
}
