/*
 * Adds CSS style classes to a TabPane; each call adds the class again, even if it is already
 * there.
 */
package unnamed

import javafx.scene.control.TabPane

fun TabPane.applyFloating() {
  styleClass += "floating"
}

fun TabPane.applyFloatingOnDark() {
  styleClass += "floating-on-dark"
}
