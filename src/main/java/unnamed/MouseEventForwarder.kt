/*
 * Hands every event it handles to the diff connector's mouse handler. An event that is not a
 * MouseEvent fails the cast.
 */
package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class MouseEventForwarder(
    private val diffConnector: DiffConnector,
) : EventHandler<Event> {

    override fun handle(event: Event) {
        forwardMouseEvent(event as MouseEvent)
    }

    private fun forwardMouseEvent(event: MouseEvent) {
        diffConnector.handleMouseEvent(event)
    }
}
