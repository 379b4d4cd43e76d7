package unnamed

import java.util.Base64

import javafx.collections.ListChangeListener
import javafx.concurrent.Task
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.control.MenuBar
import javafx.scene.control.ProgressBar
import javafx.scene.control.Tab
import javafx.scene.image.Image
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.stage.StageStyle
import javafx.stage.Window

/** The base of the program's scenes. */
open class SizedScene(root: Parent, width: Double, height: Double) : Scene(root, width, height) {
    init {
        Window.getWindows().addListener(ListChangeListener { change ->
            while (change.next()) {
                if (change.removed.any { it is Stage && it.owner != null && it.owner == window }) onDispose()
            }
        })
    }

    /** Called each time a window owned by this scene's window closes. */
    open fun onDispose() {}

    /** Keeps the window inside the screen's visible area once it shows. */
    fun fitToScreen() {
        windowProperty().subscribe { window ->
            window?.setOnShown {
                val bounds = Screen.getPrimary().visualBounds
                window.width = window.width.coerceAtMost(bounds.width)
                window.height = window.height.coerceAtMost(bounds.height)
                window.x = window.x.coerceIn(bounds.minX, bounds.maxX - window.width)
                window.y = window.y.coerceIn(bounds.minY, bounds.maxY - window.height)
            }
        }
    }
}

/** The header line; hidden while empty. */
class StatusPane : Label() {
    init {
        styleClass.add("status")
        visibleProperty().bind(textProperty().isNotEmpty)
    }
}

/** Shows the progress of the task it tracks while that task runs. */
class TaskProgressBar : ProgressBar() {
    init {
        isVisible = false
    }

    fun track(task: Task<*>) {
        progressProperty().bind(task.progressProperty())
        visibleProperty().bind(task.runningProperty())
    }
}

object NodeVisibility {
    /** A hidden node takes no room. */
    fun bindManaged(node: Node) = node.managedProperty().bind(node.visibleProperty())
}

class Spacer : Region() {
    init {
        HBox.setHgrow(this, Priority.ALWAYS)
        VBox.setVgrow(this, Priority.ALWAYS)
    }
}

class WelcomeTab(bundle: SettingsStore, name: String, content: Node) : Tab(bundle.text("$name.text"), content) {
    init {
        id = name
        isClosable = false
    }
}

class ButtonColumn : VBox(10.0) {
    init {
        alignment = Pos.TOP_CENTER
        styleClass.add("button-column")
    }

    fun add(node: Node) = children.add(node)
}

class TitleBar(stage: Stage, menuBar: MenuBar) : HBox(menuBar) {
    init {
        HBox.setHgrow(menuBar, Priority.ALWAYS)
        styleClass.add("title-bar")
        if (stage.style != StageStyle.DECORATED) children.add(Label().apply { textProperty().bind(stage.titleProperty()) })
    }
}

object StageStyles {
    /** Gives the stage the style that the id names, if it names one. */
    fun applyStyleId(stage: Stage, id: String) {
        StageStyle.entries.find { it.name.equals(id, ignoreCase = true) }?.let { stage.initStyle(it) }
    }
}

class ImageResources private constructor(private val path: String) {
    fun image() = Image(ImageResources::class.java.getResource("/$path")!!.toExternalForm())

    companion object {
        fun of(path: String) = ImageResources(path)
    }
}

/** The stylesheets of the chosen theme and UI scale, kept in the user settings. */
class ThemeManager private constructor() {
    fun themes() = listOf("light", "dark")

    fun theme() = UserSettings["theme"] ?: themes().first()

    /** The UI scale in percent. */
    fun scale() = UserSettings["uiScale"]?.toIntOrNull() ?: 100

    fun stylesheets(): List<String> {
        val scaleCss = ".root { -fx-font-size: ${13.0 * scale() / 100}px; }"
        return listOf(
            css("program.css"),
            css("${theme()}.css"),
            "data:text/css;base64," + Base64.getEncoder().encodeToString(scaleCss.toByteArray()),
        )
    }

    /** Applies the stylesheets to every open window. */
    fun applyAll() = Window.getWindows().forEach { it.scene?.stylesheets?.setAll(stylesheets()) }

    private fun css(name: String) = ThemeManager::class.java.getResource(name)!!.toExternalForm()

    companion object {
        private val INSTANCE = ThemeManager()

        fun instance() = INSTANCE
    }
}
