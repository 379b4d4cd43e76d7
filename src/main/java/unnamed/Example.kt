package unnamed

import java.io.File

import javafx.application.Application
import javafx.scene.Scene
import javafx.scene.control.Tab
import javafx.scene.control.TabPane
import javafx.stage.Stage

/**
 * Shows the components that no window of the program opens: a diff of the first two files named, an editor on
 * the third with the checker its extension calls for (an optional JDBC URL gives the Groovy checker its driver),
 * and a canvas.
 */
class Example : Application() {
    override fun start(stage: Stage) {
        val (left, right, script) = parameters.raw.take(3).map(::File)
        val diff = DiffPane(EditorContext()).apply {
            setTexts(left.readText(), right.readText())
            // A change applies toward the right file, which gets the new text.
            setApplyCallback { _, text -> right.writeText(text); true }
        }
        val checker = when (script.extension) {
            "json" -> JsonSyntaxChecker
            "groovy" -> GroovySyntaxChecker(SettingsProvider(script, parameters.raw.getOrNull(3)?.let { Connector(it, it) }))
            else -> NoOpChecker
        }
        val editor = CodeEditor(EditorContext(checker), false).apply { setText(script.readText()) }
        val tabs = TabPane(Tab("${left.name} / ${right.name}", diff), Tab(script.name, editor), Tab("Canvas", CanvasTool(20, 30)))
        tabs.tabClosingPolicy = TabPane.TabClosingPolicy.UNAVAILABLE
        stage.scene = Scene(tabs, 1000.0, 700.0)
        stage.title = AppInfo.title()
        stage.show()
    }
}

fun main(args: Array<String>) = Application.launch(Example::class.java, *args)
