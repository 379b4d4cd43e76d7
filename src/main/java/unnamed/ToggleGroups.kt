/*
 * Moves the buttons into this group, and each one leaves any group it was in before.
 */
package unnamed

import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup

fun ToggleGroup.addToGroup(vararg buttons: ToggleButton) {
  buttons.forEach { it.toggleGroup = this }
}
