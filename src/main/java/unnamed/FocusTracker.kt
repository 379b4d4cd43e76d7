/*
 * Collects the names of controls whose value changed while they had focus, and describes them as a
 * comma-joined list or "none".
 */
package unnamed

import javafx.beans.value.ObservableValue
import javafx.scene.Node
import javafx.scene.control.ComboBox
import javafx.scene.control.TextInputControl

class FocusTracker {
  private val names = mutableSetOf<String>()

  fun describe() = if (names.isEmpty()) "none" else names.joinToString(",")

  fun bindText(name: String, control: TextInputControl) {
    bind(name, control, control.textProperty())
  }

  fun bindCombo(name: String, box: ComboBox<*>) {
    // Both the chosen value and the editor text are watched, so picking an item or typing into the
    // box records its name.
    bind(name, box, box.valueProperty())
    bind(name, box, box.editor.textProperty())
  }

  // Records the name once the value changes while the node has focus.
  fun bind(name: String, node: Node, value: ObservableValue<*>) {
    value.subscribe { _, _ ->
      if (node.isFocused) {
        // A set keeps each name once, so repeated edits add no duplicates; changes made while the
        // node is unfocused are ignored.
        names += name
      }
    }
  }
}
