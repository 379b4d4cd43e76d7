/*
 * When the primary button is clicked, selects the handler's fixed row and column in the owner's
 * selection range.
 */
package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

internal class SelectClickHandler(
  private val owner: CanvasTool,
  private val row: Int,
  private val column: Int
) : EventHandler<Event> {
  override fun handle(event: Event) {
    event as MouseEvent

    // isStillSincePress skips releases that end a drag, so dragging across a cell does not select
    // it.
    if (event.button == MouseButton.PRIMARY && event.isStillSincePress) {
      owner.selectionOf().range().select(row, column)
    }
  }
}
