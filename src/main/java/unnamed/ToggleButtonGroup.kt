/*
 * ToggleGroup that joins the given buttons at construction, so at most one of them is selected at
 * a time.
 */
package unnamed

import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup

class ToggleButtonGroup(vararg buttons: ToggleButton) : ToggleGroup() {
  init {
    buttons.forEach { it.toggleGroup = this }
  }
}
