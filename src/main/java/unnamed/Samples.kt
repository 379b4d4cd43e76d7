/*
 * Reads sample models from a folder under the program's home and fills that folder from a zip, and
 * edits the proxy settings. SampleModels lists the folder's files for menus, and download()
 * fetches the zip named by the samples URL setting into that folder. NetworkSettingsDialog saves
 * the host and port into UserSettings, then copies them to the JVM system properties through
 * applyProxy(), which can also run alone with the stored values.
 */
package unnamed

import java.io.File
import java.net.URI
import java.util.zip.ZipInputStream

import javafx.event.ActionEvent
import javafx.scene.Node
import javafx.scene.control.ButtonBar.ButtonData
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.TextField
import javafx.scene.layout.GridPane
import javafx.stage.Window

/** The sample models in the program's folder, downloaded as a zip from the samples URL setting. */
object SampleModels {
    /**
     * text("samples.url") looks in UserSettings before the bundle, so a stored setting replaces
     * the bundle's URL.
     */
    private val bundle = SettingsStore(SampleModels::class, this)

    private fun folder() = File(AppSupport.home(), "samples")

    fun isAvailable() = localFiles().isNotEmpty()

    /**
     * listFiles gives null when the folder does not exist, and orEmpty turns that into an empty
     * list. Sub-folders are left out and names are sorted.
     */
    fun localFiles(): List<File> = folder().listFiles { file -> file.isFile }?.sortedBy { it.name }.orEmpty()

    /**
     * Each item captures its own file, so choosing it opens that file.
     */
    fun menuItems(files: List<File>, open: (File) -> Unit) = files.map { file -> MenuItem(file.name).apply { setOnAction { open(file) } } }

    fun download() {
        val folder = folder().canonicalFile
        // Errors from opening or reading the stream reach the caller. The use block closes the
        // stream in either case.
        ZipInputStream(URI(bundle.text("samples.url")).toURL().openStream()).use { zip ->
            generateSequence { zip.nextEntry }.filter { !it.isDirectory }.forEach { entry ->
                val target = File(folder, File(entry.name).name)
                // The folder is created only when there is a file entry, so an empty zip leaves no
                // folder.
                folder.mkdirs()
                // copyTo reads only up to the end of the current entry and replaces any existing
                // file.
                target.outputStream().use { zip.copyTo(it) }
            }
        }
    }
}

/** The two functions that WelcomeScene hands to those who show the new-project tab or the samples. */
class SampleLauncher(val showNewProject: () -> Unit, val openSamples: (Node, () -> Unit) -> Unit)

/** The proxy host and port, kept in the user settings and applied to the JVM's http and https proxies. */
class NetworkSettingsDialog(private val window: Window?) {
    private val bundle = SettingsStore(NetworkSettingsDialog::class, this)

    fun showDialog() {
        val host = TextField(UserSettings[HOST].orEmpty())
        val port = TextField(UserSettings[PORT].orEmpty())
        val dialog = Dialog<ButtonType>().apply {
            initOwner(window)
            title = bundle.text("title.text")
            dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)
            dialogPane.content = GridPane(5.0, 5.0).apply {
                addRow(0, Label(bundle.text("host.text")), host)
                addRow(1, Label(bundle.text("port.text")), port)
            }
        }
        // Consuming the OK action keeps the dialog open. A blank port or "8080 " passes, while
        // "80a" shows the badPort message. The number's range is not checked.
        dialog.dialogPane.lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION) {
            if (port.text.isNotBlank() && port.text.trim().toIntOrNull() == null) {
                it.consume()
                bundle.showMessage(dialog.dialogPane.scene, "badPort")
            }
        }
        // Cancel or closing the window gives null, so nothing is saved.
        if (dialog.showAndWait().orElse(null)?.buttonData == ButtonData.OK_DONE) {
            // An empty field is stored as null rather than as an empty string.
            UserSettings[HOST] = host.text.trim().ifEmpty { null }
            UserSettings[PORT] = port.text.trim().ifEmpty { null }
            applyProxy()
        }
    }

    companion object {
        private const val HOST = "proxy.host"
        private const val PORT = "proxy.port"

        fun applyProxy() {
            for (scheme in listOf("http", "https")) {
                // For each scheme the host key pairs with <scheme>.proxyHost and the port key with
                // <scheme>.proxyPort, so http and https get the same values. A key with no stored
                // value clears its property.
                for ((key, property) in listOf(HOST to "$scheme.proxyHost", PORT to "$scheme.proxyPort")) {
                    UserSettings[key]?.let { System.setProperty(property, it) } ?: System.clearProperty(property)
                }
            }
        }
    }
}
