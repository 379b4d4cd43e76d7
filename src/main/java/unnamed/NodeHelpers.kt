/*
 * Builder-style extensions for JavaFX nodes. Each one sets one property and returns the same node,
 * so calls can be chained while a layout is built.
 */
package unnamed

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

fun <T : Node> T.withId(id: String): T = apply { this.id = id }

fun <T : Node> T.withStyleClass(styleClass: String): T = apply { this.styleClass.add(styleClass) }

fun <T : Region> T.withPadding(padding: Double): T = apply { this.padding = Insets(padding) }

fun <T : Pane> T.withChildren(vararg children: Node): T = apply { this.children.addAll(children) }

fun <T : Pane> addChildren(parent: T, vararg children: Node): T = parent.withChildren(*children)

/**
 * Only HBox and VBox are changed here and in withAlignment; any other pane is returned as it is.
 */
fun <T : Pane> T.withSpacing(spacing: Double = 5.0): T = apply {
    when (this) {
        is HBox -> this.spacing = spacing
        is VBox -> this.spacing = spacing
    }
}

fun <T : Pane> T.withAlignment(alignment: Pos): T = apply {
    when (this) {
        is HBox -> this.alignment = alignment
        is VBox -> this.alignment = alignment
    }
}

fun HBox.spaced(): HBox = withSpacing()
