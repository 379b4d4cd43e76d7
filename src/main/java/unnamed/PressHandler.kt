package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class PressHandler(private val owner: CanvasTool) : EventHandler<Event> {
  override fun handle(event: Event) {
    // The cast throws ClassCastException if this handler gets a non-mouse event.
    event as MouseEvent
    owner.handlePress(event)
  }
}
