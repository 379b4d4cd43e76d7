/*
 * Passes each event to the owner's context-menu handling; any event that is not a ContextMenuEvent
 * makes the cast throw.
 */
package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.ContextMenuEvent

internal class ContextMenuHandler(private val owner: CanvasTool) : EventHandler<Event> {
  override fun handle(event: Event) {
    event as ContextMenuEvent
    owner.handleContextMenu(event)
  }
}
