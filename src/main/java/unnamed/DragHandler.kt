/*
 * Casts each event to MouseEvent and passes it to the owner's drag handling, so other event types
 * throw.
 */
package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class DragHandler(private val owner: CanvasTool) : EventHandler<Event> {
  override fun handle(event: Event) {
    event as MouseEvent
    owner.handleDrag(event)
  }
}
