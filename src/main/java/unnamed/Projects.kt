/*
 * Opening and creating projects. OpenProjectTask reads a file in the background. On success it
 * puts the file first in the reopen history, shows its text in a read-only editor window and hides
 * the current window; on failure it logs the error and shows an alert. ReopenHistoryPane lists the
 * history as buttons that pass a file to the open action. NewProjectPane creates an empty file at
 * the typed path and passes it on.
 */
package unnamed

import java.io.File

import javafx.concurrent.Task
import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.stage.FileChooser
import javafx.stage.Stage

import org.apache.logging.log4j.LogManager

/** The Task base of the program's tasks; a failure is logged. */
abstract class BackgroundTask : Task<Any?>() {
    override fun failed() {
        LOG.warn(exception) { "${javaClass.simpleName} failed" }
    }

    companion object {
        private val LOG = LazyLogger(LogManager.getLogger(loggerName(BackgroundTask::class.java)))
    }
}

/** Reads a project file, then opens its window and hides the welcome window. */
class OpenProjectTask(private val scene: Scene, private val file: File) : BackgroundTask() {
    /**
     * Runs off the FX thread; the returned text becomes value for succeeded.
     */
    override fun call(): Any? = file.readText()

    override fun succeeded() {
        // succeeded and failed run on the FX thread, so they may open and hide windows.
        AppSupport.reopenHistory().add(file)
        showText(file.name, value as String)
        scene.window.hide()
    }

    override fun failed() {
        // Keeps the base class's logging, then tells the user.
        super.failed()
        Alert(Alert.AlertType.ERROR, exception.toString()).apply { initOwner(scene.window) }.show()
    }

    companion object {
        /** A window titled [title] that shows [text] read-only. */
        fun showText(title: String, text: String) = Stage().apply {
            this.title = title
            scene = Scene(CodeEditor(EditorContext(), true).apply { setText(text) }, 900.0, 650.0)
            // A new scene has no stylesheets of its own, so the current theme's stylesheets are
            // set here.
            scene.stylesheets.setAll(ThemeManager.instance().stylesheets())
            show()
        }
    }
}

/** The reopen history: one button an entry, and one that chooses a file. */
class ReopenHistoryPane(
    private val history: ReopenHistory,
    openModelChooserAction: () -> Unit,
    private val openModelFileAction: (File) -> Unit,
) : VBox(5.0) {
    private val bundle = SettingsStore(ReopenHistoryPane::class, this)
    private val entries = VBox(2.0)

    init {
        styleClass.add("reopen-history")
        children.addAll(entries, bundle.button("openFile") { openModelChooserAction() })
        // The list is built from the history file on each reload, so it must be called again after
        // the history changes.
        reload()
    }

    fun reload() {
        entries.children.setAll(history.entries().map { entry ->
            val file = entry.file()
            // A file no longer on disk still gets a button, labelled with the missing text.
            val text = if (file.exists()) file.path else bundle.text("missing.text", file.path)
            Button(text).withStyleClass("history-entry").apply { setOnAction { openModelFileAction(file) } }
        })
    }
}

/** Creates a new, empty project file and opens it. */
class NewProjectPane(private val scene: Scene, assignFile: Boolean, private val open: (File) -> Unit) : VBox(10.0) {
    private val bundle = SettingsStore(NewProjectPane::class, this)
    private val fileField = TextField().withId("newProjectFile")
    private val buttons = HBox(10.0)

    init {
        styleClass.add("new-project")
        HBox.setHgrow(fileField, Priority.ALWAYS)
        if (assignFile) {
            children += HBox(5.0, Label(bundle.text("file.text")), fileField, bundle.button("browse") { browse() })
        }
        children += buttons.withChildren(bundle.button("create") { create() })
    }

    private fun browse() {
        FileChooser().showSaveDialog(scene.window)?.let { fileField.text = it.path }
    }

    private fun create() {
        val file = File(fileField.text.trim())
        when {
            // A blank field is checked first, and an existing file is refused, so writeText never
            // empties a file that is already there.
            fileField.text.isBlank() -> return bundle.showMessage(scene, "emptyFile")
            file.exists() -> return bundle.showMessage(scene, "fileExists", file.path)
        }
        // Uses absoluteFile because a bare name such as a.txt has no parent of its own; here it
        // resolves to the working folder.
        file.absoluteFile.parentFile.mkdirs()
        file.writeText("")
        open(file)
    }

    /** Adds a button, shown when [visible]. */
    fun withButton(button: Button, visible: Boolean) = apply {
        // Added either way, so a hidden button can be shown later by setting isVisible.
        button.isVisible = visible
        buttons.children += button
    }

    fun reset() = fileField.clear()

    fun focusFirst() = fileField.requestFocus()
}
