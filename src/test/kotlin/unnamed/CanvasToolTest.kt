/*
 * Fires synthetic mouse events at a CanvasTool's cells on the FX thread and checks the cells that
 * selectionOf() returns, once for a drag and once for a still click.
 */
package unnamed

import javafx.event.Event
import javafx.event.EventType
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CanvasToolTest {
  /**
   * The same point serves as local and screen coordinates, with the primary button down and a
   * click count of 1. still fills the stillSincePress flag.
   */
  private fun mouse(type: EventType<MouseEvent>, x: Double, y: Double, still: Boolean) = MouseEvent(
    type, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, still, null
  )

  @Test
  fun dragSelectsEveryCellBetween() {
    val selected = fx {
      val tool = CanvasTool(3, 4)
      val cell = tool.children[0]
      // Press, drag and release all target child 0, yet the expected selection spans other cells,
      // so the end cell must come from the coordinates.
      Event.fireEvent(cell, mouse(MouseEvent.MOUSE_PRESSED, 5.0, 5.0, true))
      Event.fireEvent(cell, mouse(MouseEvent.MOUSE_DRAGGED, 45.0, 25.0, false))
      Event.fireEvent(cell, mouse(MouseEvent.MOUSE_RELEASED, 45.0, 25.0, false))
      tool.selectionOf().cells
    }
    // The expected set is the rectangle with x from 0 to 2 and y from 0 to 1, six points in all.
    assertEquals((0..2).flatMap { x -> (0..1).map { GridPoint(x, it) } }.toSet(), selected)
  }

  @Test
  fun stillClickSelectsItsCell() {
    val selected = fx {
      val tool = CanvasTool(3, 4)
      // A click marked still at (25, 25) on child 5 must select exactly GridPoint(1, 1).
      Event.fireEvent(tool.children[5], mouse(MouseEvent.MOUSE_CLICKED, 25.0, 25.0, true))
      tool.selectionOf().cells
    }
    assertEquals(setOf(GridPoint(1, 1)), selected)
  }
}
