/*
 * Hands every event it handles to the diff pane's key handler. An event that is not a KeyEvent
 * fails the cast.
 */
package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyEvent

internal class KeyEventForwarder(
    private val diffPane: DiffPane,
) : EventHandler<Event> {

    override fun handle(event: Event) {
        forwardKeyEvent(event as KeyEvent)
    }

    private fun forwardKeyEvent(event: KeyEvent) {
        diffPane.handleKeyPress(event)
    }
}
