package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class ReleaseHandler(private val owner: CanvasTool) : EventHandler<Event> {
  override fun handle(event: Event) {
    // Register only for mouse events; any other event fails this cast.
    event as MouseEvent
    owner.handleRelease(event)
  }
}
