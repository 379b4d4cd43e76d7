/*
 * Casts each event to KeyEvent and passes it to the owner's key handling; other event types throw.
 */
package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyEvent

internal class KeyHandler(private val owner: CanvasTool) : EventHandler<Event> {
  override fun handle(event: Event) {
    event as KeyEvent
    owner.handleKey(event)
  }
}
